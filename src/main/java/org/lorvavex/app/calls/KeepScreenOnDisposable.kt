package org.lorvavex.app.calls

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Снимает флаг `keepScreenOn` с [view], когда экран звонка уходит из композиции.
 */
internal class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Always clears the flag, even if the view had it before.
        view.keepScreenOn = false
    }
}
