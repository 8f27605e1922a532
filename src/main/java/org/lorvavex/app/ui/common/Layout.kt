package org.lorvavex.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.easeOutCurve

/**
 * Renders the first of [variants] whose width fits the available space.
 *
 * Each variant but the last is subcomposed and measured with unbounded width
 * (height bounded by the parent) and compared against the parent's max width,
 * so a label must set `maxLines = 1` and `softWrap = false` or it will wrap
 * instead of failing the fit. The last variant is always shown regardless of
 * width, so write it to survive being squeezed.
 */
@Composable
fun FitFirst(
    vararg variants: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val measure: SubcomposeMeasureScope.(Constraints) -> MeasureResult = remember(variants) {
        measure@{ constraints ->
            val last = variants.lastIndex
            for (index in variants.indices) {
                if (index != last) {
                    // Measuring uses a separate slot id from the shown copy because a measurable
                    // may be measured only once per pass. The shown copy gets the parent's own
                    // constraints.
                    val samples = subcompose("fit-$index") { variants[index]() }
                    val fits = samples
                        .maxOfOrNull { it.measure(Constraints(maxHeight = constraints.maxHeight)).width }
                        ?: 0
                    // With an unbounded parent width every variant passes, so the first one is
                    // always shown.
                    if (fits > constraints.maxWidth) continue
                }
                val placeables = subcompose("show-$index") { variants[index]() }
                    .map { it.measure(constraints) }
                // Only the width is clamped to the parent. The height is the tallest placeable,
                // even if that exceeds the parent's bounds.
                val width = (placeables.maxOfOrNull { it.width } ?: 0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = placeables.maxOfOrNull { it.height } ?: 0
                return@measure layout(width, height) { placeables.forEach { it.place(0, 0) } }
            }
            // No variants at all.
            layout(constraints.minWidth, 0) {}
        }
    }
    SubcomposeLayout(modifier, measure)
}

/**
 * The width [CenteredTitleRow] comes to when it can keep its title centered:
 * two equal side slots either side of the title, plus the gaps.
 */
fun centeredRowWidth(left: Int, title: Int, right: Int, gap: Int): Int =
    2 * maxOf(left, right) + title + 2 * gap

/**
 * Like a three-slot `Row`, but the title stays centered on the row rather than
 * in whatever room the side slots leave it.
 *
 * Every slot is first measured at its unbounded width. Each side of the title
 * reserves the width of the wider side slot. If the row does not fit the
 * parent's max width, [leftCompact] (when given) replaces [left]. If the row is
 * still too wide, the title is measured again with only the width left between
 * the two reserved sides and the gaps.
 *
 * Uses [SubcomposeLayout]: the reduced constraints for the title can only be
 * known after the side slots have been measured.
 */
@Composable
fun CenteredTitleRow(
    left: @Composable () -> Unit,
    title: @Composable () -> Unit,
    right: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    leftCompact: (@Composable () -> Unit)? = null,
) {
    val measure: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
        remember(spacing, left, title, right, leftCompact) {
            { constraints ->
                val gap = spacing.roundToPx()
                val minC = Constraints(maxHeight = constraints.maxHeight)

                // The Box guarantees exactly one measurable, so first() cannot fail when a slot
                // emits nothing or emits several nodes.
                val rightP = subcompose("right") { Box { right() } }.first().measure(minC)
                val leftP = subcompose("left") { Box { left() } }.first().measure(minC)
                val titleP = subcompose("title") { Box { title() } }.first()
                    .measure(minC)

                // For example, left 40, title 100, right 24 and gap 8 give 2 * 40 + 100 + 2 * 8 =
                // 196.
                val wouldFit = centeredRowWidth(leftP.width, titleP.width, rightP.width, gap) <=
                    constraints.maxWidth
                // The compact left slot is used only when the full row does not fit.
                val leftP2 = if (leftCompact != null && !wouldFit) {
                    // This is a new slot id because leftP is already measured. The full left slot
                    // stays composed but is not placed.
                    subcompose("leftCompact") { Box { leftCompact() } }.first().measure(minC)
                } else leftP

                val side = maxOf(leftP2.width, rightP.width)
                // The width the row comes to when the title sits on the center line,
                // clamped to what the parent actually has.
                val natural = centeredRowWidth(leftP2.width, titleP.width, rightP.width, gap)
                val width = natural.coerceIn(constraints.minWidth, constraints.maxWidth)
                // Still too wide: the title only gets the room between the two
                // reserved sides.
                val titleP2 = if (natural > width) {
                    // For example, width 180, side 40 and gap 8 leave 180 - 80 - 16 = 84 for the
                    // title. This is 0 when the sides alone overflow.
                    val crampedTitleW =
                        (width - 2 * side - 2 * gap).coerceAtLeast(0)
                    // The title is measured again under its own id, since titleP was already
                    // measured in this pass.
                    subcompose("titleTight") { Box { title() } }
                        .first()
                        .measure(
                            Constraints(
                                maxWidth = crampedTitleW,
                                maxHeight = constraints.maxHeight,
                            )
                        )
                } else titleP
                val height = maxOf(leftP2.height, titleP2.height, rightP.height)
                layout(width, height) {
                    leftP2.place(0, (height - leftP2.height) / 2)
                    // Both sides reserve the same width, so centering on the full row width also
                    // centers the title between them.
                    titleP2.place(
                        (width - titleP2.width) / 2,
                        (height - titleP2.height) / 2,
                    )
                    // The right slot sits flush with the right edge, not at the start of its
                    // reserved width.
                    rightP.place(width - rightP.width, (height - rightP.height) / 2)
                }
            }
        }
    SubcomposeLayout(modifier, measure)
}

/**
 * A row that spans its parent: children keep their own width (measured with
 * unbounded width), and any remaining space is divided evenly between them.
 *
 * With a bounded parent width the row fills the parent's max width. Uses
 * [SubcomposeLayout] because the even extra width can only be known after
 * measuring the children.
 */
@Composable
fun SpreadRow(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val measure: SubcomposeMeasureScope.(Constraints) -> MeasureResult = remember(spacing, content) {
        measure@{ constraints ->
            val gap = spacing.roundToPx()
            // Measure children at their own width, then distribute leftover
            // space evenly. Unbounded width (scrolling parent) → no extra.
            val widths = subcompose("measure", content)
                .map {
                    it.measure(Constraints(maxHeight = constraints.maxHeight)).width
                }
            if (widths.isEmpty()) return@measure layout(0, 0) {}
            val totalGap = (widths.size - 1) * gap
            // Integer division drops the remainder. Three 20 px children in 100 px get 40 / 3 = 13
            // each, which leaves 1 px unused at the end.
            val free =
                (if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - widths.sum() - totalGap).coerceAtLeast(0)
                } else {
                    0
                }) / widths.size
            // Second subcompose pass: each child is measured at exactly its own
            // width plus its share of the extra, then placed in a row.
            val laid = subcompose("place", content)
                .mapIndexed { index, measurable ->
                    measurable.measure(
                        Constraints(
                            minWidth = widths[index] + free,
                            maxWidth = widths[index] + free,
                            maxHeight = constraints.maxHeight,
                        )
                    )
                }
            val height = laid.maxOf { it.height }
            val width =
                if (constraints.hasBoundedWidth) {
                    // The row reports the parent's max width even when the children overflow it,
                    // because free is never negative.
                    constraints.maxWidth
                } else {
                    widths.sum() + totalGap
                }
            layout(width, height) {
                var x = 0
                laid.forEach { p ->
                    p.place(x, (height - p.height) / 2)
                    x += p.width + gap
                }
            }
        }
    }
    SubcomposeLayout(modifier, measure)
}

/**
 * Clears focus, and with it the on-screen keyboard, when the user scrolls the
 * content it is applied to vertically. No scroll is consumed.
 */
@Composable
fun Modifier.dismissKeyboardOnScroll(): Modifier {
    val focusManager = LocalFocusManager.current
    val connection = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only vertical user drags clear focus. Horizontal-only and programmatic scrolls
                // do not.
                if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    focusManager.clearFocus()
                }
                // Returning zero consumes nothing, so the scroll itself proceeds unchanged.
                return Offset.Zero
            }
        }
    }
    return nestedScroll(connection)
}

/**
 * Dims the content to 60% alpha while [interactionSource] is pressed, animating
 * the change.
 */
@Composable
fun Modifier.pressAlpha(interactionSource: InteractionSource): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val alpha by
        animateFloatAsState(
            targetValue = if (pressed) 0.6f else 1f,
            animationSpec = tween(120, easing = easeOutCurve),
            label = "pressAlpha",
        )
    // The alpha state is read inside the layer block, so animation frames update the layer without
    // recomposing the caller.
    return graphicsLayer { this.alpha = alpha }
}

/**
 * How many grid columns of at least [cell] width fit the screen width, but
 * never fewer than [minimum]. Uses the full screen width, not the pane's.
 */
@Composable
fun gridColumns(minimum: Int, cell: Dp): Int =
    gridColumnsFor(LocalConfiguration.current.screenWidthDp.toFloat(), minimum, cell.value)

/**
 * For example, 411 dp wide with 120 dp cells gives 3.42, which truncates to 3 columns. A minimum
 * of 4 would raise that to 4.
 */
internal fun gridColumnsFor(widthDp: Float, minimum: Int, cellDp: Float): Int =
    maxOf(minimum, (widthDp / cellDp).toInt())
