package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.ui.common.Avatar

// Title pill of a channel card: the name with a verified mark, the public
// handle with the subscriber count, and the avatar on the right.
@Composable
private fun PreviewTitle(card: PublicChannelCard, modifier: Modifier) {
    val colors = Falcon.colors

    // 42dp avatar plus 4dp top and bottom padding gives 50dp, so the 52dp minimum sets the pill
    // height.
    Row(
        modifier = modifier.heightIn(min = 52.dp)
            .goldChrome(CircleShape, 6.dp)
            .padding(start = 16.dp, top = 4.dp, end = 5.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes all width left after the spacer and the 42dp avatar.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name shrinks and ellipsizes so the verified icon after it keeps its room.
                Text(
                    text = card.name.orEmpty(),
                    modifier = Modifier.weight(1f, fill = false).testTag("preview.name"),
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FalconType.headline
                )
                if (card.isVerified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = stringResource(R.string.a11y_verified),
                        modifier = Modifier.size(14.dp),
                        tint = colors.chatsGold
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the weighted text takes only the width it needs. The pair
                // stays centred by the Column, and a long handle shrinks instead of pushing the
                // count out.
                Text(
                    text = "@${card.publicName}",
                    modifier = Modifier.weight(1f, fill = false).testTag("preview.line"),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FalconType.footnote
                )
                // This text has no weight, so the Row measures it before the weighted handle. The
                // count always shows in full and only the handle gets ellipsized.
                Text(
                    text = " · " + pluralStringResource(
                        R.plurals.plural_subscribers, card.subscriberCount, card.subscriberCount
                    ),
                    color = colors.textSecondary,
                    softWrap = false,
                    maxLines = 1,
                    style = FalconType.footnote
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        Avatar(
            accountId = card.id,
            name = card.name.orEmpty(),
            emoji = card.avatar,
            size = 42.dp
        )
    }
}
