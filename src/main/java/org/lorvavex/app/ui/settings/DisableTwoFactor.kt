package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.ui.auth.phone.PhoneProblem

/**
 * Turn two-factor off with the entered code, note the outcome,
 * then refresh the enabled state and clear the busy flag.
 */
internal suspend fun CoroutineScope.disableTwoFactor(
    container: AppContainer,
    proof: Proof,
    code: MutableState<String>,
    context: Context,
    noPassword: Boolean,
    confirmOff: ConfirmCodeState,
    note: MutableState<String?>,
    enabled: MutableState<Boolean?>,
    busy: MutableState<Boolean>,
) {
    // Any throwable becomes a value, so the note, the refresh and the busy reset below run whether
    // or not the call fails.
    val failed = try {
        val api = container.api
        val answer = code.value
        api.twoFactorDisable(proof, answer)
        null
    } catch (error: Throwable) {
        error
    }

    val text = if (failed == null) {
        context.getString(R.string.twofactor_disabled)
    } else {
        val problem = PhoneProblem.of(failed)
        if (noPassword && problem.aboutConfirmCode()) {
            // Without a password the confirm-code state reports the problem itself.
            confirmOff.refused(problem)
            null
        } else {
            refusalText(context, failed)
        }
    }
    // Null clears any earlier note when the confirm-code state shows the problem instead.
    note.value = text

    // Runs after both outcomes, so the enabled state is reread rather than assumed.
    refreshTwoFactor(container, enabled)
    // Cleared only once the refresh has returned.
    busy.value = false
}
