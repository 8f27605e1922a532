package org.lorvavex.app.ui.settings

import android.os.SystemClock

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.myConfirmResend
import org.lorvavex.app.ui.auth.phone.PhoneLoginState
import org.lorvavex.app.ui.auth.phone.PhoneProblem

/**
 * Resends the phone confirm code over the channel named by via, and clears busy either way.
 */
internal suspend fun confirmResendPhoneCode(
    container: AppContainer,
    id: String,
    via: String,
    confirm: androidx.compose.runtime.MutableState<PhoneLoginState>,
) {
    // On failure the earlier code and the typed codeInput stay; only problem is recorded.
    runCatching { container.api.myConfirmResend("phone", id, via) }
        .onSuccess { sent ->
            confirm.value.let { state ->
                // Keep the current confirm id when the server does not return a new one, and clear the entered code
                confirm.value = state.copy(busy = false, sent = sent.copy(confirmId = sent.confirmId ?: id), sentAt = SystemClock.elapsedRealtime(), code = "")
            }
        }
        .onFailure { e ->
            confirm.value = confirm.value.copy(busy = false, problem = PhoneProblem.of(e))
        }
}
