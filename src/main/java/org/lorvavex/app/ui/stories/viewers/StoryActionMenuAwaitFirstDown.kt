package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** One gesture of the menu's scrim: the first press is consumed and dismisses the menu. */
internal class StoryActionMenuAwaitFirstDown(
    private val dismissDelegate: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // Accepts a press already consumed elsewhere. Consuming it keeps it from reaching other
        // handlers.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        // The value is read at press time, so the latest dismiss lambda runs.
        dismissDelegate.value()
    }
}
