package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SessionInfo

/**
 * Runs the same load used for the initial fetch, with identical arguments.
 */
private suspend fun devicesScreenJob(app: AppContainer, sessions: MutableState<List<SessionInfo>?>, failure: MutableState<String?>, context: Context) = devicesScreenLoad(app, sessions, failure, context)
