/*
 * Sets the first password using a proof. On success it clears both password fields, shows a
 * notice, refreshes the profile and navigates back. On failure, confirm-code problems go to the
 * confirm state and all other problems to a note. Busy is cleared in both cases.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.describe
import org.lorvavex.app.ui.common.Notices

suspend fun submitFirstPassword(
    app: AppContainer,
    proof: Proof,
    fresh: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    repeat: MutableState<String>,
    confirm: ConfirmCodeState,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result =
        runCatching {
            app.api.setFirstPassword(fresh.value, proof)
        }
    if (result.isSuccess) {
        fresh.value = ""
        repeat.value = ""
        Notices.show(context.getString(R.string.password_set_done))
        app.refreshMe()
        onBack()
    }
    // This runs only on failure, since a successful result has no exception.
    result.exceptionOrNull()?.let { error ->
        val problem = PhoneProblem.of(error)
        if (problem.aboutConfirmCode()) {
            confirm.refused(problem)
        } else {
            note.value = problem.describe(context)
        }
    }
    busy.value = false
}
