/*
 * Handles single taps on the camera view by playing a light haptic tick and then swapping which
 * camera feeds the main frame and which feeds the bubble.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.design.FalconHaptics

/** Tap to swap which camera is main vs bubble (light tick). */
private class HapticSwapTapHandler(
    private val haptics: HapticFeedback,
    private val controller: StoryDualCameraController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is set, so double taps and long presses have no action here.
        detectTapGestures(
            onTap = {
                FalconHaptics.tap(haptics)
                controller.swap()
            },
        )
    }
}
