/*
 * Handles a single press on the owner's row, giving tap haptics and calling onViewers once the
 * press is released.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import org.lorvavex.app.design.FalconHaptics

/** Tap on the owner's row — calls [onViewers]. */
internal suspend fun AwaitPointerEventScope.ownRowGesture(
    haptics: HapticFeedback,
    onViewers: () -> Unit,
) {
    awaitFirstDown()
    // Null means the press was cancelled or consumed, so nothing fires.
    if (waitForUpOrCancellation() != null) {
        FalconHaptics.tap(haptics)
        onViewers()
    }
}
