/*
 * Clears the user's birth date on the server. On success the returned user goes into the app
 * container and the screen state; on failure a notice with a connection hint is shown.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun editProfileClearField(
    app: AppContainer,
    me: MutableState<User?>,
    context: Context,
) {
    // An empty value clears the birth date
    runCatching { app.api.updateProfile(birthDate = "") }
        .onSuccess { user ->
            app.updateMe(user)
            // The state is set after updateMe, so the screen shows the same user the server sent
            // back.
            me.value = user
        }
        .onFailure { error ->
            Notices.show(error.explain(context.getString(R.string.common_failed_check_connection)))
        }
}
