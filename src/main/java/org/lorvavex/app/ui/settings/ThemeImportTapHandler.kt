/*
 * A pointer input handler that runs detectTapGestures with no callbacks, so a detected tap
 * triggers nothing.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object ThemeImportTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures()
    }
}
