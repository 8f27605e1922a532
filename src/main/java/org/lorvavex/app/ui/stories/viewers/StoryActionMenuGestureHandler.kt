/*
 * Handles pointer input for the menu scrim by running StoryActionMenuAwaitFirstDown once per
 * gesture, which consumes the first press and calls the dismiss callback.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryActionMenuGestureHandler(
    private val dismissDelegate: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The callback is read from dismissDelegate at press time, so the latest lambda runs.
        awaitEachGesture {
            with(StoryActionMenuAwaitFirstDown(dismissDelegate)) {
                invoke()
            }
        }
    }
}
