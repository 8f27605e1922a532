/*
 * Deletes the profile video avatar. The user returned by the server replaces the one in the
 * container and in the screen state; any error shows a notice with a connection hint.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun editProfileDeleteAvatarVideo(
    app: AppContainer,
    me: MutableState<User?>,
    context: Context,
) {
    runCatching { app.api.deleteAvatarVideo() }
        .onSuccess { user ->
            app.updateMe(user)
            // Screen state is updated second, after the container already holds the new user.
            me.value = user
        }
        .onFailure { error ->
            Notices.show(error.explain(context.getString(R.string.common_failed_check_connection)))
        }
}
