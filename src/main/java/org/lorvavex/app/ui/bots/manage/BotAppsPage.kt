package org.lorvavex.app.ui.bots.manage

import android.content.Context

import org.lorvavex.app.data.AppContainer

/**
 * Forwards to BotAppsState.load, so a call made while a load runs returns at once.
 */
suspend fun loadBotApps(state: BotAppsState, app: AppContainer, context: Context) = state.load(app, context)
