package org.lorvavex.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight

/** Lays the selection count next to the action cluster on one row, each vertically centred.
 *
 *  The height is taken from the taller of the two, constrained to the incoming constraints.
 *
 *  The actions are measured first, capped at half of the available width; the count gets
 *  whatever width remains after the actions and the gap. */
internal object SelectionBarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val gap = SELECTION_GAP.roundToPx()
        // Minimums are dropped so children may be smaller than the bar.
        val free = constraints.copy(minWidth = 0, minHeight = 0)

        // Children are read by index: the second is the action cluster, the first the count;
        // measuring actions first lets the count take the rest.
        val actions = measurables[1].measure(free.copy(maxWidth = width / 2))
        // With width 400, gap 8 and actions 150, the count gets at most 242; zero is the floor
        // when actions plus gap fill the width.
        val count = measurables[0].measure(free.copy(maxWidth = (width - actions.width - gap).coerceAtLeast(0)))
        val height = constraints.constrainHeight(maxOf(count.height, actions.height))

        return layout(width, height) {
            val countX = selectionCountX(width, count.width, actions.width, gap)
            count.placeRelative(
                x = countX,
                y = (height - count.height) / 2,
            )
            // The actions keep their measured width and are right-aligned.
            actions.placeRelative(
                x = width - actions.width,
                y = (height - actions.height) / 2,
            )
        }
    }
}
