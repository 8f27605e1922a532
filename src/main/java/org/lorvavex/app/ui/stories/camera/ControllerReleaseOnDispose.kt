package org.lorvavex.app.ui.stories.camera

import androidx.compose.runtime.DisposableEffectResult

/** Releases the camera when the effect leaves the composition. */
class ControllerReleaseOnDispose(
    private val controller: StoryCameraController,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, not only on leaving.
     */
    override fun dispose() = controller.release()
}
