/*
 * Swaps the main and bubble cameras on a double tap, without haptic feedback.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap to swap which camera is main vs bubble. */
private class SwapTapHandler(
    private val controller: StoryDualCameraController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because only onDoubleTap is registered, single taps have no action here.
        detectTapGestures(onDoubleTap = { controller.swap() })
    }
}
