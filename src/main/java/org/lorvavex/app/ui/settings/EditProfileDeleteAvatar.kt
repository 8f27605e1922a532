/*
 * Deletes the avatar on the server, stores the returned user in both the container and the screen
 * state, and shows a notice on failure.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun editProfileDeleteAvatar(
    app: AppContainer,
    me: MutableState<User?>,
    context: Context,
    uploading: MutableState<Boolean>,
) {
    // Only the API call is guarded here, so a failure there goes to onFailure and does not leave
    // the function.
    runCatching { app.api.deleteAvatar() }
        .onSuccess { user ->
            app.updateMe(user)
            me.value = user
        }
        .onFailure { error ->
            Notices.show(error.explain(context, R.string.common_failed_check_connection))
        }
    // The flag is cleared after either outcome, which ends the caller's uploading indicator.
    uploading.value = false
}
