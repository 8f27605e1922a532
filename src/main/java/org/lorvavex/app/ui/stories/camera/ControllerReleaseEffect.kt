/*
 * Calls release on the dual-camera controller when the Compose effect returning this result is
 * disposed.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.runtime.DisposableEffectResult

private class ControllerReleaseEffect(
    private val controller: StoryDualCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.release()
    }
}
