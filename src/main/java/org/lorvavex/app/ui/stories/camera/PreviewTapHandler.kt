/*
 * Installs tap handling on the camera preview, passing tap positions and double taps to
 * StoryCameraController.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class PreviewTapHandler(
    private val controller: StoryCameraController,
    private val preview: MutableState<PreviewView?>,
) {
    /**
     * Double tap flips the camera; a single tap focuses at the touch point.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        // Taps that arrive while no PreviewView is stored are dropped, since focus needs that view
        // along with the tap's x and y.
        scope.detectTapGestures(
            onTap = { offset ->
                preview.value?.let { controller.focus(it, offset.x, offset.y) }
            },
            onDoubleTap = { controller.flip() },
        )
    }
}
