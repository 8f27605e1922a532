/*
 * Changes the name color on the server and publishes the returned user. On failure it puts the
 * earlier color back on the caller's profile snapshot before showing a notice.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun editProfileSetNameColor(
    app: AppContainer,
    color: Int?,
    me: MutableState<User?>,
    profile: User?,
    context: Context,
    oldColor: Int?,
) {
    runCatching { app.api.setNameColor(color) }
        .onSuccess { user ->
            app.updateMe(user)
            me.value = user
        }
        .onFailure { error ->
            // Put the previous color back on the shown profile
            if (profile != null) {
                // copy keeps every other field of the snapshot and replaces only nameColor with
                // oldColor. With no snapshot, me keeps whatever the caller last set.
                me.value = profile.copy(nameColor = oldColor)
            }
            Notices.show(error.explain(context.getString(R.string.edit_profile_name_color_failed)))
        }
}
