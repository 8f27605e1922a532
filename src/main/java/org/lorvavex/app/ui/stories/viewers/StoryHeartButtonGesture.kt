package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import org.lorvavex.app.design.FalconHaptics

/**
 * Press gesture for the reaction button. A quick tap calls [onTap]; a long-press (held past
 * 350 ms) calls [onHold] and then waits for the press to end.
 */
internal suspend fun AwaitPointerEventScope.heartButtonGesture(
    haptics: HapticFeedback,
    onTap: () -> Unit,
    onHold: () -> Unit,
) {
    awaitFirstDown()
    // A timeout makes this null, so a press still held after 350 ms takes the hold branch. A
    // press cancelled or consumed before then is neither tap nor hold.
    var cancelled = false
    val released = withTimeoutOrNull(350L) {
        waitForUpOrCancellation().also { if (it == null) cancelled = true }
    }
    if (cancelled) return
    if (released != null) {
        FalconHaptics.tap(haptics)
        onTap()
    } else {
        // The hold fires at the 350 ms mark, while the finger is still down, and its release never
        // calls onTap.
        FalconHaptics.longPress(haptics)
        onHold()
        waitForUpOrCancellation()   // consume the rest of the press
    }
}
