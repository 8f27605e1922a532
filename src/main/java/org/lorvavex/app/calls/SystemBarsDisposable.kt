package org.lorvavex.app.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Возвращает прежний (светлый или тёмный) вид иконок строки состояния и
 * навигационной панели, когда тёмные бары экрана звонка уходят из композиции.
 */
internal class SystemBarsDisposable(
    private val controller: WindowInsetsControllerCompat,
    private val wasLightStatus: Boolean,
    private val wasLightNavigation: Boolean,
) : DisposableEffectResult {
    /**
     * Puts back the appearance captured before the dark bars were applied. Both flags are
     * restored, even when only one changed.
     */
    override fun dispose() {
        controller.isAppearanceLightStatusBars = wasLightStatus
        controller.isAppearanceLightNavigationBars = wasLightNavigation
    }
}
