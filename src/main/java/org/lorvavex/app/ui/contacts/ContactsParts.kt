/*
 * Helpers for the contacts and invite screens: a pull-to-refresh wrapper, a builder for the invite
 * link text, a share-sheet launcher and two cards. ShareLinkCard only shows a link and reports
 * taps through onShare. It calls nothing itself, so the caller pairs it with inviteLink and
 * shareInvite.
 */
package org.lorvavex.app.ui.contacts

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.User
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.GlowCard
import org.lorvavex.app.ui.common.GoldCircleButton

/** Pull down on [content] to call [onRefresh]; the indicator shows while [refreshing]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller owns refreshing: the indicator stays until the caller sets it back to false after
    // onRefresh.
    PullToRefreshBox(refreshing, onRefresh, modifier) { content() }
}

/** The invite link: the signed-in user's public address, or the bare site while it is unknown. */
internal fun inviteLink(me: User?): String =
    me?.username?.takeIf { it.isNotBlank() }?.let { "https://social.example/@$it" } ?: "https://social.example"

/** Hands [message] and [link] to the system share sheet. */
internal fun shareInvite(context: Context, message: String, link: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The text is message followed directly by link with nothing between, so any space or line
        // break must end message.
        putExtra(Intent.EXTRA_TEXT, message + link)
    }
    // The chooser lets the user pick an app each time; NEW_TASK lets the call start it from a
    // context that is not an activity.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The invite link in a card, with a share button. */
@Composable
internal fun ShareLinkCard(link: String, onShare: () -> Unit, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    GlowCard(modifier = modifier.fillMaxWidth(), cornerRadius = 22.dp) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) leaves the text whatever width the 8dp spacer and the 40dp button don't
            // use.
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.invite_link_title), color = c.chatsText, style = FalconType.body)
                // A long link is cut to one line with an ellipsis.
                Text(link, color = c.chatsTextSecondary, style = FalconType.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            GoldCircleButton(Icons.Outlined.IosShare, stringResource(R.string.qr_share), onShare, size = 40.dp, iconSize = 18.dp)
        }
    }
}

/** A tappable notice card above a list: [title] and a line of [text]. */
@Composable
internal fun ContactsNotice(title: String, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    // The whole card is the tap target; the texts have no click handler of their own.
    GlowCard(modifier = modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, color = c.chatsText, style = FalconType.body)
            Text(text, color = c.chatsTextSecondary, style = FalconType.subheadline)
        }
    }
}
