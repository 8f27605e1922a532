/*
 * Fetches sessions from the API, stores them sorted and clears any error; on failure, an explained
 * error is recorded only if no list was ever loaded.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SessionInfo
import org.lorvavex.app.ui.common.explain

private suspend fun devicesScreenJob(app: AppContainer, sessions: MutableState<List<SessionInfo>?>, failure: MutableState<String?>, context: Context) = devicesScreenLoad(app, sessions, failure, context)

/** Loads the sessions, newest first; a failure is kept only while nothing was loaded yet. */
private suspend fun devicesScreenLoad(
    app: AppContainer,
    sessions: MutableState<List<SessionInfo>?>,
    failure: MutableState<String?>,
    context: Context,
) {
    runCatching { app.api.sessions() }
        .onSuccess { list ->
            sessions.value = sortSessions(list)
            // A successful reload clears an error left by an earlier failed attempt.
            failure.value = null
            org.lorvavex.app.data.OwnSession.apply(list)
        }
        .onFailure {
            // Once a list exists, a failed refresh keeps it and leaves the failure unset.
            if (sessions.value == null) {
                failure.value = it.explain(context.getString(org.lorvavex.app.R.string.error_load))
            }
        }
}
