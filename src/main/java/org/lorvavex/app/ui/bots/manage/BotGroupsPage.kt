/*
 * Renders a bot's group settings: a join switch, a privacy switch, a row of group and channel
 * counts, and join links that can be copied or shared. Both switches show values read from the
 * passed card, not local state, so a switch moves only after a save returns a card and onUpdate
 * passes it back. Every change goes through the local save, which sends one field to
 * app.api.setBotGroups in a coroutine and shows a notice for the result. The busy flag blocks
 * overlapping saves. Turning privacy off first raises a confirmation dialog.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotGroupCounts
import org.lorvavex.app.data.setBotGroups
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Groups settings page: the bot's join and privacy toggles, current counts, and join links.
 */
@Composable
fun BotGroupsPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
    onUpdate: (BotCard) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a save is running. It is set before the coroutine starts and cleared after either
    // outcome, and it also disables both switches through enabled.
    var busy by remember { mutableStateOf(false) }
    // Set when the user turns privacy off. The dialog at the end of the page shows while it is
    // true.
    var privacyConfirm by remember { mutableStateOf(false) }

    // Switch taps are ignored when the bot is inactive or a save is running. For example, isActive
    // true and busy true gives false.
    val enabled = card.isActive && !busy

    // Each caller passes only the field it changes and leaves the other null.
    fun save(canJoinGroups: Boolean? = null, groupPrivacy: Boolean? = null) {
        // This check is needed as well as enabled, because the dialog's confirm calls save without
        // checking enabled.
        if (busy) return
        busy = true
        scope.launch {
            // The API returns the updated BotCard. Any thrown failure becomes a notice built by
            // botRefusalText instead of crashing the page.
            runCatching { app.api.setBotGroups(card.id, canJoinGroups, groupPrivacy) }
                .onSuccess {
                    onUpdate(it)
                    Notices.show(context.getString(R.string.botg_my_saved))
                }
                .onFailure { Notices.show(botRefusalText(context, it)) }
            // Runs after both the success and failure handlers, so the switches re-enable whatever
            // the outcome.
            busy = false
        }
    }

    Column {
        SettingsTopBar(stringResource(R.string.botg_my_title), onBack = onBack)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 32.dp)
                .testTag("bot.manage.groups.page"),
        ) {
            SettingsGroup(footer = stringResource(R.string.botg_my_join_footer)) {
                SettingsRow(
                    icon = Icons.Outlined.Groups,
                    title = stringResource(R.string.botg_my_join),
                    tint = GroupsTint,
                    modifier = Modifier.testTag("bot.manage.groups.join"),
                    trailing = if (card.isActive) {
                        // canJoinGroups is nullable, and null shows as off.
                        settingsSwitch(card.canJoinGroups == true) { value ->
                            if (enabled) save(canJoinGroups = value)
                        }
                    } else RowTrailing.None,
                )
            }
            // The footer text depends on the current privacy value. It joins the on or off text, a
            // blank line, and a note shown in both states.
            SettingsGroup(
                footer = stringResource(
                    if (card.groupPrivacy) R.string.botg_my_privacy_on else R.string.botg_my_privacy_off,
                ) + "\n\n" + stringResource(R.string.botg_my_privacy_both),
            ) {
                SettingsRow(
                    icon = Icons.Outlined.VisibilityOff,
                    title = stringResource(R.string.botg_my_privacy),
                    tint = PrivacyTint,
                    modifier = Modifier.testTag("bot.manage.groups.privacy"),
                    trailing = if (card.isActive) {
                        // Turning privacy on saves at once, while turning it off only opens the
                        // confirmation. The save then happens from the dialog.
                        settingsSwitch(card.groupPrivacy) { value ->
                            if (enabled) {
                                if (value) save(groupPrivacy = true) else privacyConfirm = true
                            }
                        }
                    } else RowTrailing.None,
                )
            }

            // When the card has no counts, a default BotGroupCounts is used so the row still
            // renders.
            val counts = card.groups ?: BotGroupCounts()
            SettingsGroup {
                SettingsRow(
                    icon = Icons.Outlined.Insights,
                    title = stringResource(R.string.botg_my_now),
                    tint = GroupsTint,
                    modifier = Modifier.testTag("bot.manage.groups.counts"),
                    value = groupCountsLine(counts),
                )
            }

            val links = card.links
            // The links group appears only when joining is on and at least one link exists. For
            // example, joining on with only startchannel set shows a single channel row with no
            // divider.
            if (card.canJoinGroups == true &&
                (links?.startgroup != null || links?.startchannel != null)
            ) {
                SettingsGroup(
                    header = stringResource(R.string.botg_my_links),
                    footer = stringResource(R.string.botg_my_links_footer),
                ) {
                    // The divider under the group row is drawn only when a channel row follows it.
                    links?.startgroup?.let { link ->
                        LinkRow(
                            stringResource(R.string.botg_my_link_group),
                            link,
                            Icons.Outlined.Groups,
                            "bot.manage.groups.link.group",
                            divider = links?.startchannel != null,
                        )
                    }
                    links?.startchannel?.let { link ->
                        LinkRow(
                            stringResource(R.string.botg_my_link_channel),
                            link,
                            Icons.Outlined.Campaign,
                            "bot.manage.groups.link.channel",
                            divider = false,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the page column. Dismissing it clears the flag without saving,
    // while confirming clears the flag and saves privacy as false.
    if (privacyConfirm) {
        FalconAlert(
            title = stringResource(R.string.botg_my_privacy_off_q),
            onDismiss = { privacyConfirm = false },
            modifier = Modifier.testTag("bot.manage.groups.privacy.confirm"),
            message = stringResource(R.string.botg_my_privacy_off_text),
            confirmLabel = stringResource(R.string.botg_my_privacy_off_confirm),
            destructive = true,
            onConfirm = {
                privacyConfirm = false
                save(groupPrivacy = false)
            },
        )
    }
}

/** Counts line with plural quantities. */
@Composable
fun groupCountsLine(counts: BotGroupCounts): String = stringResource(
    R.string.botg_my_counts,
    pluralStringResource(R.plurals.botg_in_groups, counts.groups, counts.groups),
    pluralStringResource(R.plurals.botg_in_channels, counts.channels, counts.channels),
)

/** A join link row: tap copies, the share button opens the system chooser. */
@Composable
private fun LinkRow(title: String, link: String, icon: ImageVector, tag: String, divider: Boolean) {
    val context = LocalContext.current
    val colors = Falcon.colors
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { context.copyLink(link) }
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp)
                .testTag(tag),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 29 dp rounded badge with the icon in GroupsTint over the same color at 18% alpha.
            Box(
                Modifier
                    .size(29.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(GroupsTint.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(14.dp), tint = GroupsTint) }
            // The weight gives the text column the space left over, so a long link is cut to one
            // line with an ellipsis instead of pushing the share button off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = FalconType.body, color = colors.textPrimary)
                Text(
                    link.removePrefix("https://"),
                    style = FalconType.footnote,
                    color = colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A 44 dp circular tap target around a 20 dp share icon.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable { context.shareLink(link) }
                    .testTag("$tag.share"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Share,
                    stringResource(R.string.mybots_link_share),
                    Modifier.size(20.dp),
                    tint = colors.textSecondary,
                )
            }
        }
        // The 57 dp start inset is 16 dp row padding plus the 29 dp badge plus 12 dp spacing, so
        // the divider starts in line with the title text.
        if (divider) HorizontalDivider(
            Modifier.padding(start = 57.dp, end = 16.dp),
            thickness = 0.5.dp,
            color = colors.border,
        )
    }
}

/**
 * If the clipboard service is null, nothing is copied, but the "copied" notice is still shown. The
 * clip label is "link".
 */
private fun Context.copyLink(link: String) {
    getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("link", link))
    Notices.show(getString(R.string.mybots_link_copied))
}

/**
 * Sends the link as plain text through the system chooser, with no chooser title.
 */
private fun Context.shareLink(link: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, link)
    // If starting the chooser fails, the failure is dropped and no notice is shown.
    runCatching { startActivity(Intent.createChooser(send, null)) }
}

/**
 * Tint for the join and counts rows and for the link badges. PrivacyTint is used only on the
 * privacy row.
 */
private val GroupsTint = Color(0xFF5FA88A)
private val PrivacyTint = Color(0xFF6E8FD6)
