/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package org.lorvavex.app.ui.auth.phone

import androidx.compose.runtime.DisposableEffectResult

internal class SmsConsentEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
