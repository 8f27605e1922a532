/*
 * Saves a birth date picked as epoch milliseconds. The server's updated user then goes into the
 * container and screen state, and a failure shows a notice.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun editProfileSetBirthDate(
    app: AppContainer,
    millis: Long?,
    me: MutableState<User?>,
    context: Context,
) {
    // isoDate turns the nullable milliseconds into the date string the profile update expects.
    runCatching { app.api.updateProfile(birthDate = isoDate(millis)) }
        .onSuccess { user ->
            app.updateMe(user)
            me.value = user
        }
        .onFailure { error ->
            Notices.show(error.explain(context.getString(R.string.common_failed_check_connection)))
        }
}
