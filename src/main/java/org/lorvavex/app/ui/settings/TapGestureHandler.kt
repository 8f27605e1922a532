/*
 * Offers one shared handler object that can be reused wherever taps must be absorbed.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without reacting to them. */
internal object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no callbacks, detectTapGestures keeps handling taps until the pointer input scope
        // is cancelled.
        detectTapGestures()
    }
}
