package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.data.TwoFactorSetup
import org.lorvavex.app.ui.auth.phone.PhoneProblem

/**
 * Ask the server for the two-factor setup. When [noPassword] is true and
 * the refusal is about the confirmation code, [confirmOn] handles it.
 */
internal suspend fun loadTwoFactorSetup(
    app: AppContainer,
    proof: Proof?,
    setup: MutableState<TwoFactorSetup?>,
    note: MutableState<String?>,
    noPassword: Boolean,
    confirmOn: ConfirmCodeState,
    context: Context,
    busy: MutableState<Boolean>,
) {
    try {
        setup.value = app.api.twoFactorSetup(proof)
        note.value = null
    } catch (t: Throwable) {
        val problem = PhoneProblem.of(t)
        if (noPassword && problem.aboutConfirmCode()) {
            // Ask for the confirmation code instead of showing a note.
            confirmOn.refused(problem)
        } else {
            // Refusals with a code in OWN_TEXT_CODES get refusalText. Any other refusal shows the
            // exception's message, or the wrong-password text when there is none.
            note.value = if (problem.code in OWN_TEXT_CODES) {
                refusalText(context, t)
            } else {
                t.message ?: context.getString(R.string.twofactor_wrong_password)
            }
        }
    }
    // Reached after both success and a caught refusal, so the busy flag always drops.
    busy.value = false
}
