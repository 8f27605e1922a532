/*
 * Sends a password change request and turns the outcome into a note for the user. Any thrown error
 * is caught rather than propagated, and busy is cleared either way.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer

suspend fun changePasswordSubmit(
    app: AppContainer,
    current: MutableState<String>,
    fresh: MutableState<String>,
    context: Context,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result =
        runCatching {
            app.api.changePassword(current.value, fresh.value)
        }
    val text =
        if (result.isSuccess) {
            context.getString(R.string.password_changed)
        } else {
            // The non-null assertion holds because this branch runs only when the result failed.
            refusalText(context, result.exceptionOrNull()!!)
        }
    note.value = text
    busy.value = false
}
