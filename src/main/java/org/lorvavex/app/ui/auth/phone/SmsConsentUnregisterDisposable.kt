/*
 * Cleanup for a Compose DisposableEffect that unregisters the given SmsConsentReceiver from the
 * context when the effect is disposed.
 */
package org.lorvavex.app.ui.auth.phone

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SmsConsentUnregisterDisposable(
    private val started: Boolean,
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: SmsConsentReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only runs when started is true; any exception from unregistering is caught and dropped.
        if (started) runCatching { context.unregisterReceiver(receiver) }
    }
}
