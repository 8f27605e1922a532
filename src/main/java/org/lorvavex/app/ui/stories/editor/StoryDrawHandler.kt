/*
 * Records freehand strokes: for each gesture it follows the first pointer only, appends each
 * position as a canvas-relative point, and publishes the growing stroke through liveStroke. On
 * release, or once that pointer's change is missing from an event, the stroke is appended to
 * state.strokes and liveStroke is cleared.
 */
package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.media.StoryCanvas
import org.lorvavex.app.media.StoryEditorMetrics
import org.lorvavex.app.media.StoryStroke

/**
 * Freehand ink: each gesture records one stroke in canvas-relative
 * coordinates, shown live while drawing and committed on release.
 */
internal class StoryDrawHandler(
    private val state: StoryEditorState,
    private val metrics: StoryEditorMetrics,
    private val canvasPx: Offset,
    private val liveStroke: MutableState<StoryStroke?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val first = awaitFirstDown()
            // Stroke widths are relative to the canvas: divide the brush
            // width by the canvas width.
            val width = StoryCanvas.BRUSH_WIDTHS[state.brush] /
                metrics.canvasWidth
            // Points are fractions of the canvas: (540, 960) on a 1080×1920 canvas becomes (0.5,
            // 0.5).
            var points = listOf(
                Offset(first.position.x / canvasPx.x, first.position.y / canvasPx.y),
            )
            liveStroke.value = StoryStroke(points, state.ink, width)
            first.consume()
            while (true) {
                val event = awaitPointerEvent()
                // Other fingers are ignored. If the first pointer's change is missing from an
                // event, the loop stops and the stroke is committed as it is.
                val change = event.changes.firstOrNull { it.id == first.id } ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                // A new list is built per move, so each liveStroke value gets its own point list
                // rather than sharing one that keeps changing.
                points = points + Offset(
                    change.position.x / canvasPx.x,
                    change.position.y / canvasPx.y,
                )
                liveStroke.value = StoryStroke(points, state.ink, width)
                change.consume()
            }
            // Even a tap with no movement commits a one-point stroke. Ink is read from state again
            // here, but width stays the value taken at the start.
            state.strokes = state.strokes + StoryStroke(points, state.ink, width)
            liveStroke.value = null
        }
    }
}
