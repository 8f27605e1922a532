/*
 * Asks the API to resend the phone code for a request id and writes the result into the form
 * state. Both outcomes clear busy, and a success also records when the code was sent.
 */
package org.lorvavex.app.ui.settings

import android.os.SystemClock

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.myPhoneResend
import org.lorvavex.app.ui.auth.phone.PhoneLoginState
import org.lorvavex.app.ui.auth.phone.PhoneProblem

internal suspend fun resendPhoneCode(
    container: AppContainer,
    id: String,
    form: androidx.compose.runtime.MutableState<PhoneLoginState>,
) {
    // Unlike confirmResendPhoneCode, a success here keeps the entered code.
    runCatching { container.api.myPhoneResend(id) }
        .onSuccess { sent ->
            form.value.let { state ->
                // Keep the current request id when the server does not return a new one
                form.value = state.copy(busy = false, sent = sent.copy(requestId = sent.requestId ?: id), sentAt = SystemClock.elapsedRealtime())
            }
        }
        .onFailure { e ->
            form.value = form.value.copy(busy = false, problem = PhoneProblem.of(e))
        }
}
