package org.lorvavex.app.ui.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import org.lorvavex.app.data.AppContainer

/** Delay before re-applying the secure flag after a lock state change. */
private const val SECURE_REAPPLY_MS = 60L

/**
 * Sets FLAG_SECURE on the hosting activity's window while [active].
 *
 * The flag is re-applied shortly after every change of the lock state or the
 * lock setting. When the composition is left, it is cleared only if the app is
 * unlocked and either the lock is disabled or the device runs API 33 or later.
 * [lockEnabledNow] is read at dispose time rather than captured as a value.
 */
@Composable
fun SecureWindow(active: Boolean, app: AppContainer) {
    // Switching active off leaves both effects, running the onDispose check.
    if (!active) return
    val activity = LocalContext.current.findHostActivity() ?: return
    // Re-apply on every lock transition, not just at composition.
    val locked by app.lock.locked.collectAsState()
    // Starts false; disposal before the first emission treats the lock as disabled.
    val enabled by app.lock.enabled.collectAsState(false)
    // The disposable effect is keyed only on activity, so onDispose reads this holder for the
    // latest setting.
    val lockEnabledNow = rememberUpdatedState(enabled)
    LaunchedEffect(locked, enabled) {
        // A newer lock or setting change cancels this wait, so only the latest change re-adds the
        // flag.
        delay(SECURE_REAPPLY_MS)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    DisposableEffect(activity) {
        // Set at once; the keyed re-apply only follows after a delay.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Never clear while locked; with the lock enabled, clear only on API 33+.
            if (!app.lock.locked.value) {
                if (!lockEnabledNow.value || Build.VERSION.SDK_INT >= 33) {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }
}

/** Walks the ContextWrapper chain to the hosting Activity, or returns null if there is none. */
fun Context.findHostActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
