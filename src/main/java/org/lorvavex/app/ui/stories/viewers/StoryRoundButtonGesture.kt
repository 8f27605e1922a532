/*
 * Handles a single press on a round button, firing tap haptics then onClick only if the press ends
 * in a release.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import org.lorvavex.app.design.FalconHaptics

/** Tap on a round button. */
internal suspend fun AwaitPointerEventScope.roundButtonGesture(
    haptics: HapticFeedback,
    onClick: () -> Unit,
) {
    awaitFirstDown()
    // A cancelled or consumed press yields null and skips both.
    if (waitForUpOrCancellation() != null) {
        FalconHaptics.tap(haptics)
        onClick()
    }
}
