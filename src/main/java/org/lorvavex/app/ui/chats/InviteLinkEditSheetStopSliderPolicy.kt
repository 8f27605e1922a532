/*
 * Lays out the slider's stop labels in one row. Each child is measured at its natural width, its
 * centre is set to an evenly spaced stop, and the result is clamped so it stays inside the row.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Places each stop label centred on its evenly spaced stop position,
 *  kept inside the available width. */
private object InviteLinkEditSheetStopSliderPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Dropping minWidth keeps each label at its own width rather than stretching it to the
        // row's minimum.
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
        val width = constraints.maxWidth
        val inset = 27.dp.roundToPx()
        val span = (width - inset).coerceAtLeast(1)
        // The row is as tall as its tallest label, or 0 with no children.
        return layout(width, placeables.maxOfOrNull { it.height } ?: 0) {
            placeables.forEachIndexed { i, placeable ->
                val center = inset / 2 + span * i / (placeables.size - 1).coerceAtLeast(1)
                placeable.place(
                    (center - placeable.width / 2)
                        .coerceIn(0, (width - placeable.width).coerceAtLeast(0)),
                    0,
                )
            }
        }
    }
}
