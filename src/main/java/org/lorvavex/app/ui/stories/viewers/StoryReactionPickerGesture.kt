/*
 * Handles a single press on one picker reaction, passing that reaction's emoji string to onPick
 * after a release.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import org.lorvavex.app.design.FalconHaptics

/** Tap on a reaction in the picker. */
internal suspend fun AwaitPointerEventScope.reactionPickerGesture(
    haptics: HapticFeedback,
    onPick: (String) -> Unit,
    emoji: String,
) {
    awaitFirstDown()
    // Haptics and onPick run only on release; a cancelled press returns without either.
    if (waitForUpOrCancellation() != null) {
        FalconHaptics.action(haptics)
        onPick(emoji)
    }
}
