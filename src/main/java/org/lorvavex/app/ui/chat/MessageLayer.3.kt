package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.fixedSp

@Composable
private fun ReactionBar(
    emoji: List<String>,
    mine: Set<String>,
    flashing: String?,
    cellW: androidx.compose.ui.unit.Dp,
    cellH: androidx.compose.ui.unit.Dp,
    emojiSize: Float,
    trailing: Boolean,
    progress: () -> Float,
    alpha: () -> Float,
    still: Boolean,
    onPick: (String) -> Unit,
    onMore: (() -> Unit)?,
) {
    val c = Falcon.colors
    val shape = RoundedCornerShape(26.dp)

    // Labels are resolved once here, not per cell; each click label says whether the tap adds or
    // removes.
    val addLabel = stringResource(R.string.msglayer_react_add)
    val removeLabel = stringResource(R.string.msglayer_react_remove)

    Row(
        modifier = Modifier
            .graphicsLayer {
                // Reads are deferred to the layer; unless still, the bar
                // scales up from its bottom corner on the trailing side.
                val p = progress()
                // Alpha is applied even when still, so only the scale-in is skipped.
                this.alpha = alpha()
                if (!still) {
                    // Scale runs linearly from 0.6 at progress 0 to 1.0 at progress 1; at 0.5 it
                    // is 0.8. Setting scaleY from scaleX keeps both axes equal.
                    scaleX = 0.6f + 0.4f * p
                    scaleY = scaleX
                    transformOrigin = TransformOrigin(if (trailing) 0.9f else 0.1f, 1f)
                }
            }
            // Two dots below the bar, like a speech balloon's tail, drawn
            // behind the bar body.
            .drawWithContent {
                // Dots sit 30dp in from the trailing or leading edge, matching the side the scale
                // grows from.
                val x = if (trailing) size.width - 30.dp.toPx() else 30.dp.toPx()
                val dir = if (trailing) 1f else -1f
                drawCircle(c.surfaceSecondary, 3.dp.toPx(), center = Offset(x, size.height + 3.dp.toPx()))
                // The smaller dot sits 10dp below the bar and 5dp further toward the near edge;
                // dir flips that offset for the leading side.
                drawCircle(c.surfaceSecondary, 2.dp.toPx(), center = Offset(x + 5.dp.toPx() * dir, size.height + 10.dp.toPx()))
                // The dots are drawn first, so the bar body paints over them. This modifier comes
                // before clip, so dots below the bounds are not cut off.
                drawContent()
            }
            .shadow(10.dp, shape)
            .clip(shape)
            .background(c.surfaceSecondary.copy(alpha = 0.96f))
            .border(1.dp, c.borderLight, shape)
            .padding(start = 6.dp, end = 9.dp)
            // Traverse the bar before its siblings.
            .semantics(mergeDescendants = false) { traversalIndex = -1f }
            .testTag("msglayer.bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        emoji.forEachIndexed { i, e ->
            val selected = e in mine
            // Only the flashing emoji pops to 1.3x over 120ms, and never while still; the rest
            // stay at 1x.
            val s by animateFloatAsState(
                targetValue = if (flashing == e && !still) 1.3f else 1f,
                animationSpec = tween(120),
                label = "flash",
            )
            // Each cell gets its own source; with indication null, taps show no ripple.
            val source = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .size(cellW, cellH)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClickLabel = if (selected) removeLabel else addLabel,
                        role = Role.Button,
                    ) { onPick(e) }
                    .semantics { this.selected = selected }
                    .testTag("msglayer.react.$i"),
                contentAlignment = Alignment.Center,
            ) {
                // Highlight circle behind the user's own reactions.
                if (selected) {
                    Box(
                        Modifier
                            .size(minOf(cellW, cellH) - 4.dp)
                            .clip(CircleShape)
                            .background(c.accent.copy(alpha = 0.22f))
                            .border(1.5.dp, c.accent, CircleShape),
                    )
                }
                Text(e, modifier = Modifier.scale(s), style = TextStyle(fontSize = fixedSp(emojiSize)))
            }
        }

        // A null onMore hides the more button and its spacer.
        if (onMore != null) {
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(c.surfaceTertiary)
                    .clickable(role = Role.Button) { onMore() }
                    .testTag("msglayer.more"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.msglayer_all_emoji),
                    tint = c.accent, modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}
