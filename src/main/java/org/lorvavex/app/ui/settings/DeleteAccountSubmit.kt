/*
 * Asks the server to delete the account using the given proof. On success it forgets the user's
 * call favorites, signs out and calls onDeleted. On failure it clears busy and sends the error
 * either to the confirm-code state or to a note.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.ui.auth.phone.PhoneProblem

suspend fun deleteAccountSubmit(
    app: AppContainer,
    proof: Proof,
    onDeleted: () -> Unit,
    noPassword: Boolean,
    confirm: ConfirmCodeState,
    context: Context,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // The id is read before the request so it is available on success; a null id becomes an empty
    // string.
    val id = app.tokens.currentUserId().orEmpty()
    val result = runCatching { app.api.deleteAccount(proof) }
    result.fold(
        onSuccess = {
            app.callFavorites.forget(id)
            app.signOut()
            onDeleted()
        },
        onFailure = { error ->
            busy.value = false
            val problem = PhoneProblem.of(error)
            if (noPassword && problem.aboutConfirmCode()) {
                confirm.refused(problem)
            } else {
                val text =
                    if (problem.code in OWN_TEXT_CODES) {
                        refusalText(context, error)
                    } else {
                        // Codes outside OWN_TEXT_CODES show the error's own message, falling back
                        // to a generic failure string when the message is null.
                        error.message ?: context.getString(R.string.delete_account_failed)
                    }
                note.value = text
            }
        },
    )
}
