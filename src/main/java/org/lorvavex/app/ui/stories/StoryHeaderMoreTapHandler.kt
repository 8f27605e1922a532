/*
 * Pointer input handler for the story header's more action; each tap reads the State's current
 * lambda, so a newer callback runs without restarting tap detection.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryHeaderMoreTapHandler(
    private val currentMore: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { currentMore.value.invoke() })
    }
}
