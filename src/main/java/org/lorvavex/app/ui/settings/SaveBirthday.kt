/*
 * Saves the birthday to the profile and stores the returned profile on success. It then sets a
 * note and clears busy; any failure shows a connection message.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer

suspend fun saveBirthday(
    app: AppContainer,
    birthday: MutableState<String>,
    context: Context,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result =
        runCatching {
            // A blank or whitespace-only birthday is sent as null.
            app.api.updateProfile(
                birthday = birthday.value.trim().takeIf { it.isNotEmpty() },
            )
        }
    val text =
        if (result.isSuccess) {
            // getOrThrow cannot throw here because the result succeeded.
            app.updateMe(result.getOrThrow())
            context.getString(R.string.phone_saved)
        } else {
            context.getString(R.string.common_failed_check_connection)
        }
    note.value = text
    busy.value = false
}
