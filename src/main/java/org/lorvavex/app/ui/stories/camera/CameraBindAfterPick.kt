package org.lorvavex.app.ui.stories.camera

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class CameraBindAfterPick(
    private val controller: StoryCameraController,
    private val cameraGranted: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Wait a moment, then rebind the camera if permission is granted.
        delay(250)
        // Permission is read after the wait, so a change during the delay counts.
        if (cameraGranted.value) controller.bind()
    }
}
