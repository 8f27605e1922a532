package org.lorvavex.app.ui.settings

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import org.lorvavex.app.data.AppContainer

internal class SecureWindowDisposable(
    private val app: AppContainer,
    private val activity: Activity,
    private val lockEnabledNow: State<Boolean>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; it only ever clears FLAG_SECURE and never sets it.
     */
    override fun dispose() {
        // Keep the window secure while locked, and below API 33 while the lock is enabled.
        if (!app.lock.locked.value && (!lockEnabledNow.value || Build.VERSION.SDK_INT >= 33)) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
