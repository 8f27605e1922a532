package org.lorvavex.app.ui.settings

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

// Sends a settings change, keeps the new user on success, and restores the previous user with a notice on failure.
private fun saveSetting(
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    user: User,
    request: suspend () -> User,
) {
    scope.launch {
        // Any exception from request, not just network errors, goes to the failure branch.
        runCatching { request() }
            .onSuccess(container::updateMe)
            .onFailure {
                // Puts back the user passed in before the request, replacing whatever the
                // container held meanwhile.
                container.updateMe(user)
                Notices.show(explain(it, context.getString(R.string.common_failed_check_connection)))
            }
    }
}
