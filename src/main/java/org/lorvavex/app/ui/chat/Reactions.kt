/*
 * Draws reaction chips under messages and posts by grouping reactions by emoji and recording, for
 * each group, how many reactions it has and whether any belongs to the current user. Both
 * composables turn the groups into chips inside a private wrapping layout that places them left to
 * right and starts a new line when the width runs out. Tapping a chip hands its emoji back to the
 * caller. Reactions adds a trailing add chip that calls onPick and hides counts of one, while
 * ChannelReactions always shows the count and lets canToggle veto taps.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.Reaction
import org.lorvavex.app.data.RecentReactions
import org.lorvavex.app.design.Falcon

/**
 * A getter with no backing field, so every read returns what RecentReactions.FILL holds at that
 * moment rather than a value captured once.
 */
val QuickEmoji: List<String> get() = RecentReactions.FILL

@Composable
fun Reactions(
    reactions: List<Reaction>,
    myId: String?,
    onToggle: (String) -> Unit,
    onPick: () -> Unit,
) {
    // With no reactions nothing is drawn, not even the add chip, so onPick cannot be reached from
    // this composable until at least one reaction exists.
    if (reactions.isEmpty()) return
    val c = Falcon.colors
    // groupBy keeps the order in which emojis first appear, so chips follow the list order; for
    // emojis A, B, A where the second A is mine, this yields A with count 2 and mine true, then B
    // with count 1 and mine false.
    val groups = reactions
        .groupBy { it.emoji }
        .map { (e, rs) -> ReactionGroup(e, rs.size, rs.any { it.userId == myId }) }

    // The add chip is the last child of the same FlowRow, so it wraps together with the pills and
    // always follows them.
    FlowRow(gap = 4.dp) {
        for (g in groups) {
            // Reaction pill; the count is shown only when more than one user reacted.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (g.mine) c.accent.copy(alpha = 0.22f) else c.surfaceHover)
                    .border(1.dp, if (g.mine) c.accent.copy(alpha = 0.55f) else Color.Transparent, CircleShape)
                    .clickable { onToggle(g.emoji) }
                    .padding(horizontal = 9.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(g.emoji, style = TextStyle(fontSize = 14.sp))
                if (g.count > 1) {
                    Text(
                        text = g.count.toString(),
                        color = if (g.mine) c.accent else c.textSecondary,
                        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        // “Add reaction” chip.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(c.surfaceHover)
                .clickable(onClick = onPick)
                .padding(horizontal = 9.dp, vertical = 6.dp),
        ) {
            Icon(
                Icons.Default.Add, contentDescription = stringResource(R.string.chat_add_reaction),
                modifier = Modifier.size(13.dp), tint = c.textSecondary,
            )
        }
    }
}

/**
 * Reaction chips under a channel post.
 *
 * Each chip shows the emoji and its count; chips with the user's own reaction are highlighted.
 * [canToggle] decides for an emoji and its "mine" state whether tapping the chip calls [onToggle].
 */
@Composable
fun ChannelReactions(
    reactions: List<Reaction>,
    myId: String,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    canToggle: (String, Boolean) -> Boolean = { _, _ -> true },
) {
    // An empty list draws nothing, including the surrounding Box and its modifier.
    if (reactions.isEmpty()) return
    val c = Falcon.colors
    val groups = reactions
        .groupBy { it.emoji }
        .map { (e, rs) -> ReactionGroup(e, rs.size, rs.any { it.userId == myId }) }

    // Wrapping row of chips with a fixed chip height of 28.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FlowRow(gap = 6.dp) {
            for (g in groups) {
                // The same shape is used for clip and border so the outline follows the clipped
                // corners, and a 14dp radius is half the 28dp height, giving fully round ends.
                val shape = RoundedCornerShape(14.dp)
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(shape)
                        .background(
                            if (g.mine) c.accent.copy(alpha = 0.18f) else c.surfaceTertiary
                        )
                        .border(1.dp, if (g.mine) c.accent else Color.Transparent, shape)
                        .clickable { if (canToggle(g.emoji, g.mine)) onToggle(g.emoji) }
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(g.emoji, style = TextStyle(fontSize = 16.sp))
                    // Unlike Reactions, the count is shown even when it is 1.
                    Text(
                        text = g.count.toString(),
                        color = if (g.mine) c.chatsGoldText else c.textSecondary,
                        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

/** Simple wrapping row: places children left to right and starts a new line when the width runs out. */
@Composable
private fun FlowRow(
    gap: Dp,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        measurePolicy = remember(gap) {
            // remember(gap) keeps one policy across recompositions and rebuilds it only when gap
            // changes.
            MeasurePolicy { measurables, constraints ->
                val gpx = gap.roundToPx()
                // minWidth is dropped so each child takes its natural width, while maxWidth is
                // kept so no child is measured wider than the row.
                val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
                val xs = mutableListOf<Pair<Int, Int>>()
                var y = 0
                var x = 0
                var rowHeight = 0
                var width = 0
                for (p in placeables) {
                    // The x > 0 check keeps the first child of a line from wrapping, so a too-wide
                    // child gets a line of its own instead of leaving an empty one; with maxWidth
                    // 100, gap 6 and widths 40, 40, 30, the third starts at 92, and since 92 + 30
                    // > 100 it moves to a new line.
                    if (x + p.width > constraints.maxWidth && x > 0) {
                        y += rowHeight + gpx
                        x = 0; rowHeight = 0
                    }
                    xs.add(x to y)
                    // Width tracks the right edge of the furthest child, so the trailing gap added
                    // to x is not counted.
                    width = maxOf(width, x + p.width)
                    x += p.width + gpx
                    rowHeight = maxOf(rowHeight, p.height)
                }
                // With no children, width is 0 clamped up to minWidth and height is 0; height has
                // no trailing gap, only the last line's height.
                val widthTotal = width.coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = y + rowHeight
                layout(widthTotal, height) {
                    placeables.forEachIndexed { i, p ->
                        p.place(xs[i].first, xs[i].second)
                    }
                }
            }
        },
    )
}
