/*
 * Submits the entered code to enable two-factor; success stores the returned recovery codes and
 * clears the setup, failure shows the error message or a wrong-code fallback.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.TwoFactorSetup

/**
 * Give the server the first code, and get the recovery codes back.
 */
internal suspend fun enableTwoFactor(
    app: AppContainer,
    code: MutableState<String>,
    recoveryCodes: MutableState<List<String>>,
    note: MutableState<String?>,
    enabled: MutableState<Boolean?>,
    setup: MutableState<TwoFactorSetup?>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    runCatching { app.api.twoFactorEnable(code.value) }
        .onSuccess { codes ->
            recoveryCodes.value = codes
            note.value = null
            refresh(app, enabled)
            setup.value = null
        }
        .onFailure { t ->
            note.value = t.message ?: context.getString(R.string.twofactor_wrong_code)
        }
    // Reached after either outcome, so the code field empties and busy resets even when the server
    // refuses the code.
    code.value = ""
    busy.value = false
}
