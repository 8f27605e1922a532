package org.lorvavex.app.ui.settings

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Saves the away-deletion period and adopts the user the server returns.
 * On failure the reason is shown as a notice.
 */
internal suspend fun setAwayDeletion(app: AppContainer, days: Int?, context: Context) {
    // The server's returned user replaces the local one, so the screen shows the period actually
    // saved rather than the requested days.
    runCatching { app.api.setAwayDeletion(days) }
        .onSuccess { app.updateMe(it) }
        .onFailure { error ->
            Notices.show(error.explain(context.getString(R.string.common_failed_check_connection)))
        }
}
