package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.shrink
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.pressAlpha

@Composable
private fun LockDelayRow(delay: LockDelay, onClick: () -> Unit) {
    val cs = Falcon.colors
    // One interaction source feeds both clickable and pressAlpha. With indication = null there is
    // no ripple, so the alpha change is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    CapFontScale(1.94f) {
        // clickable comes before padding so the padded area is tappable. defaultMinSize sits
        // outside padding, so the 48dp minimum includes the padding.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .pressAlpha(interaction)
                .testTag("settings.lockAfter")
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label the leftover width, so the value and icon keep their
            // natural size. The label ellipsizes after two lines.
            Text(
                stringResource(R.string.settings_lock_after),
                style = FalconType.body,
                color = cs.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(delay.titleRes),
                style = FalconType.subheadline,
                color = cs.textSecondary,
                fontSize = shrink(15.sp, 0.8f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(6.dp))
            // Decorative, since the row's texts carry the meaning.
            Icon(
                Icons.Rounded.UnfoldMore,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = cs.textSecondary
            )
        }
    }
}

/** Small filled count badge for pending friend requests. */
@Composable
private fun RequestsBadge(count: Int) {
    val cs = Falcon.colors
    // Resolved here because the semantics lambda is not composable and cannot call string
    // resources. The count goes in twice: once to pick the plural form and once as the format
    // argument.
    val requestsCountLabel = pluralStringResource(R.plurals.friend_requests_count, count, count)
    Text(
        count.toString(),
        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold),
        color = cs.onAccent,
        modifier = Modifier.clip(CircleShape)
            .background(cs.accent)
            .padding(horizontal = 7.dp, vertical = 2.dp)
            .semantics { contentDescription = requestsCountLabel },
    )
}

@Composable
private fun Chevron() {
    // The auto-mirrored arrow points the other way in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Falcon.colors.textTertiary,
    )
}
