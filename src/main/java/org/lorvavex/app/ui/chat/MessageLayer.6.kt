package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.Falcon

// Content of the layer menu: a scrollable column with an optional edited label and the
// menu rows above and below a divider.
@Composable
private fun LayerMenuContent(
    alphaProvider: () -> Float,
    fadeOnly: Boolean,
    scaleProvider: () -> Float,
    originRight: Boolean,
    editedLabel: String?,
    plan: MessageMenuPlan,
    isMine: Boolean,
    accentIndex: Int,
    rowCount: Int,
    compact: Boolean,
    rowHeight: Dp,
    onSelect: (MessageMenuItem) -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // Modifier order matters: shadow comes before clip so the shadow is not cut off, clip before
    // background so the fill gets the rounded corners, and verticalScroll before padding so the
    // padding scrolls with the rows.
    Column(
        modifier = Modifier
            .graphicsLayer {
                // Drawn at natural size; only alpha, a small scale and the corner pivot animate.
                alpha = alphaProvider()
                // With fadeOnly, scale stays 1 and the default centre pivot is kept, so only alpha
                // changes.
                if (!fadeOnly) {
                    // Scale runs from 0.85 to 1.0; a provider value of 0.5 gives 0.925. Reading
                    // providers inside graphicsLayer keeps animation frames out of recomposition.
                    val s = 0.85f + 0.15f * scaleProvider()
                    scaleX = s
                    scaleY = s
                    // The pivot is the top-right or top-left corner, so the menu grows out of that
                    // corner.
                    transformOrigin = TransformOrigin(if (originRight) 1f else 0f, 0f)
                }
            }
            .shadow(12.dp, shape)
            .clip(shape)
            .background(Falcon.colors.surfaceSecondary)
            .verticalScroll(rememberScrollState())   // long tails scroll instead of overflowing
            .padding(vertical = 6.dp)
            .testTag("msglayer.menu"),
    ) {
        // Static edited label, exposed as one merged accessibility node and never a click target.
        editedLabel?.let { label ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 30.dp)
                    .padding(horizontal = 16.dp)
                    .semantics(mergeDescendants = true) {}
                    .testTag("msglayer.edited"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative; the label text carries the meaning.
                Icon(Icons.Outlined.Schedule, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = Falcon.colors.textSecondary)
                Text(
                    text = label,
                    color = Falcon.colors.textSecondary,
                    maxLines = 2,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
            // This divider exists only when an edited label is shown.
            HorizontalDivider(thickness = 0.5.dp, color = Falcon.colors.border)
        }
        plan.main.forEach { LayerMenuRow(it, isMine, accentIndex, rowCount, compact, rowHeight, onSelect) }
        // Only drawn between two non-empty groups, so the menu never starts or ends with a
        // divider.
        if (plan.main.isNotEmpty() && plan.below.isNotEmpty()) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                thickness = 0.5.dp, color = Falcon.colors.border)
        }
        plan.below.forEach { LayerMenuRow(it, isMine, accentIndex, rowCount, compact, rowHeight, onSelect) }
    }
}
