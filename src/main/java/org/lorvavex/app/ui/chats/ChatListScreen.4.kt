package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar

/**
 * Chat-list row for a public channel the search matched. Shows the localized subscriber count in
 * place of a preview.
 */
@Composable
internal fun PublicChannelRow(card: PublicChannelCard, onClick: () -> Unit) {
    val c = Falcon.colors
    // The test tag is keyed by publicName, so each matched channel row can be found on its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .testTag("search.channel.${card.publicName}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null name becomes an empty string both here and in the title text.
        Avatar(id = card.id, name = card.name ?: "", photo = card.avatar, size = 50.dp)
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name takes the remaining width so that a long name ellipsizes before the 14
                // dp verified icon is pushed out of the row.
                Text(
                    text = card.name ?: "",
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = c.chatsText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                if (card.isVerified) {
                    Icon(
                        Icons.Filled.Verified, contentDescription = stringResource(R.string.a11y_verified),
                        tint = c.chatsGold, modifier = Modifier.size(14.dp)
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "@${card.publicName}",
                    style = FalconType.subheadline,
                    color = c.chatsTextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // No weight and no soft wrap, so the count always keeps its full width and the
                // weighted handle beside it is the one that ellipsizes. The count is passed twice:
                // once to pick the plural form and once as the format argument, e.g. 1 → one-form,
                // 1200 → other-form with "1200".
                Text(
                    text = " · " + pluralStringResource(R.plurals.plural_subscribers, card.subscriberCount, card.subscriberCount),
                    style = FalconType.subheadline,
                    color = c.chatsTextSecondary,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}
