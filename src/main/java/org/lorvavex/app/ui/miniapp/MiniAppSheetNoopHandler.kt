/*
 * A pointer input handler whose body is empty, so it reacts to no pointer events.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object MiniAppSheetNoopHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
    }
}
