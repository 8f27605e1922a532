/*
 * Pointer input handler for the story header that calls onClose on every tap; the lambda is held
 * as given at construction.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryHeaderCloseTapHandler(
    private val onClose: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onClose() })
    }
}
