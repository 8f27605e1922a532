/*
 * A pointer input handler that closes the given mini-app session on any tap in its area, by
 * calling requestClose on that session.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.miniapp.MiniAppSession

internal class MiniAppSheetTapHandler(
    private val session: MiniAppSession,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { session.requestClose() })
    }
}
