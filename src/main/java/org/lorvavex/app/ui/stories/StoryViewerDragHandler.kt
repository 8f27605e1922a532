package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Swipe: down closes, up opens the viewers sheet (own) / reply (others). */
private class StoryViewerDragHandler(
    private val density: Density,
    private val dragging: MutableState<Boolean>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
    private val onClose: () -> Unit,
    private val mine: Boolean,
    private val replyFocus: FocusRequester,
    private val viewersOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * The threshold is converted to pixels here because the drag offsets it is compared with are
     * in pixels.
     */
    override suspend fun PointerInputScope.invoke() {
        val threshold = with(this@StoryViewerDragHandler.density) { DRAG_THRESHOLD.toPx() }
        // Each delta is snapped onto drag in its own coroutine. Both end and cancel spring the
        // offset back to zero.
        detectVerticalDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                val y = drag.value
                dragging.value = false
                coroutineScope.launch { drag.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
                when {
                    // y is read before the reset animation starts. Positive means downward. Only a
                    // drag beyond the threshold counts, so a drag of exactly the threshold does
                    // nothing.
                    y > threshold -> onClose()
                    // Upward past the threshold opens the viewers sheet for one's own story and
                    // focuses the reply field otherwise.
                    y < -threshold -> if (mine) viewersOpen.value = true else replyFocus.requestFocus()
                }
            },
            onDragCancel = {
                dragging.value = false
                coroutineScope.launch { drag.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
            },
            onVerticalDrag = { change, amount ->
                coroutineScope.launch { drag.snapTo(drag.value + amount) }
                change.consume()
            },
        )
    }
}
