/*
 * Fetches a bot's profile, turning any thrown failure into a null result.
 */
package org.lorvavex.app.ui.bots.groups

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.botProfile

internal suspend fun loadBotProfile(app: AppContainer, botId: String): BotProfile? =
    try { app.api.botProfile(botId) } catch (_: Throwable) { null }
