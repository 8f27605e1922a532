/*
 * Handles drag gestures for the camera bubble and writes its center into the shared X and Y
 * states. The dragging flag is set when a drag starts and cleared when it ends or is cancelled. On
 * each move, the pixel delta is converted to dp and added to the current center. A null coordinate
 * stands for a bubble that has not been moved yet, and it resolves to the rest bounds' top-left
 * corner.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/** Drag the bubble around, clamped to [drag]; on release it is clamped back into [rest]. */
private class DragBubbleHandler(
    private val dragging: MutableState<Boolean>,
    private val rest: StoryRect,
    private val drag: StoryRect,
    private val bubbleX: MutableState<Float?>,
    private val bubbleY: MutableState<Float?>,
    private val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                dragging.value = false
                bubbleX.value = StoryDualGeometry.clampX(nowX(), rest)
                bubbleY.value = StoryDualGeometry.clampY(nowY(), rest)
            },
            onDragCancel = {
                dragging.value = false
                bubbleX.value = StoryDualGeometry.clampX(nowX(), rest)
                bubbleY.value = StoryDualGeometry.clampY(nowY(), rest)
            },
        ) { change, dragAmount ->
            change.consume()
            // Convert with the captured density, not the pointer scope's.
            val dx = with(this@DragBubbleHandler.density) { dragAmount.x.toDp().value }
            val dy = with(this@DragBubbleHandler.density) { dragAmount.y.toDp().value }
            // For example, a 30 px move at density 2 adds 15 to the center before it is clamped to
            // the drag bounds.
            bubbleX.value = StoryDualGeometry.clampX(nowX() + dx, drag)
            bubbleY.value = StoryDualGeometry.clampY(nowY() + dy, drag)
        }
    }

    /**
     * When X is null, this returns rest.left, the same value defaultCenterX gives.
     */
    private fun nowX() = bubbleX.value ?: StoryDualGeometry.defaultCenterX(rest)

    private fun nowY() = bubbleY.value ?: StoryDualGeometry.defaultCenterY(rest)
}
