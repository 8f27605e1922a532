/*
 * Lays out one row for a person: an optional leading slot, a title with an optional badge, an
 * optional subtitle, a trailing marker chosen by RowTrailing and an optional hairline below. Press
 * feedback comes from pressAlpha reading the same interaction source that clickable writes to, in
 * place of a ripple.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * A person in a list: [leading] (usually the avatar), the name with an optional [verifiedBadge]
 * after it and an optional [subtitle], and a [trailing] marker. Tapping calls [onClick] unless [enabled] is false.
 */
@Composable
fun PersonRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    verifiedBadge: (@Composable () -> Unit)? = null,
    trailing: RowTrailing = RowTrailing.None,
    titleWeight: FontWeight = FontWeight.Normal,
    subtitleColor: Color = Falcon.colors.textSecondary,
    subtitleSpacing: Dp = 0.dp,
    minHeight: Dp = 60.dp,
    showDivider: Boolean = true,
    enabled: Boolean = true,
) {
    val c = Falcon.colors
    // Remembered so it lasts across recompositions; when onClick is null nothing emits into it.
    val interaction = remember { MutableInteractionSource() }
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (onClick != null) {
                        // indication null turns off the default ripple; enabled false keeps the
                        // row as it is but ignores taps.
                        Modifier.clickable(interaction, indication = null, enabled = enabled, onClick = onClick)
                    } else Modifier,
                )
                .pressAlpha(interaction)
                .defaultMinSize(minHeight = minHeight)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            // weight(1f) gives the text column all the width left after leading and trailing,
            // which keep their own size.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With fill false a short title takes only its own width, so the badge sits
                    // right after it. A long title shrinks and ends in an ellipsis, so the badge
                    // stays in view.
                    Text(
                        title,
                        Modifier.weight(1f, fill = false),
                        color = c.textPrimary,
                        style = FalconType.body.copy(fontWeight = titleWeight),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    verifiedBadge?.invoke()
                }
                if (subtitle != null) {
                    // Applied only when a subtitle is shown; 0dp by default.
                    Spacer(Modifier.height(subtitleSpacing))
                    Text(
                        subtitle,
                        color = subtitleColor,
                        style = FalconType.subheadline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Custom draws the caller's content, Chevron and Busy are fixed 20dp and 18dp markers,
            // and None leaves the slot empty.
            when (trailing) {
                is RowTrailing.Custom -> trailing.content()
                RowTrailing.Chevron -> Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = c.textTertiary,
                )
                RowTrailing.Busy -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = c.accent,
                )
                RowTrailing.None -> Unit
            }
        }
        // The 72dp inset is the row's 16dp padding plus the 44dp avatar plus the 12dp gap.
        if (showDivider) {
            // Inset to start under the text, past a 44dp avatar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 72.dp)
                    .height(0.5.dp)
                    .background(c.border),
            )
        }
    }
}
