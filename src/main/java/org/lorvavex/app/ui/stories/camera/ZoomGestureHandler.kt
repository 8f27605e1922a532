package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch to zoom, anywhere on the picture. */
private class ZoomGestureHandler(
    private val controller: StoryCameraController,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // The zoom factor is per event, so steps multiply: zoom 2.0 times 1.1 asks for 2.2.
        scope.detectTransformGestures { _, _, zoom, _ ->
            // Relative to the current zoom of the controller.
            if (zoom != 1f) controller.zoomTo(controller.zoom * zoom)
        }
    }
}
