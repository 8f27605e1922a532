package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Follows one press on the shutter: reports the vertical drag from the
 * first touch while the finger is down, then reports the release.
 * [onUp] gets true when the pointer disappeared instead of lifting.
 */
internal class ShutterPressHandler(
    private val enabled: Boolean,
    private val recording: Boolean,
    private val onDown: () -> Unit,
    private val onDrag: (Float) -> Unit,
    private val onUp: (lost: Boolean) -> Unit,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Take the down even if another handler consumed it, so the shutter still sees the press.
        val down = awaitFirstDown(requireUnconsumed = false)
        // With neither flag set the press is swallowed and no callback fires; while recording it
        // stays live so it can end.
        if (!enabled && !recording) return

        onDown()
        var lost = false
        while (true) {
            val event = awaitPointerEvent()
            // Only the first finger counts; other pointers are ignored.
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                lost = true
                break
            }
            if (!change.pressed) {
                change.consume()
                break
            }
            // Measured from the first touch, so dragging upwards gives negative values.
            val dy = change.position.y - down.position.y
            onDrag(dy)
            change.consume()
        }
        onUp(lost)
    }
}
