/*
 * Both requests start before either is awaited; a profile failure already becomes null, while a
 * chat-loading failure is rethrown at its await.
 */
package org.lorvavex.app.ui.bots.groups

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.Chat

/** Loads the bot profile and the chat list in parallel. */
private suspend fun CoroutineScope.loadProfileAndChats(
    app: AppContainer, botId: String,
): Pair<BotProfile?, List<Chat>> {
    val profile = async { loadBotProfile(app, botId) }
    val chats = async { loadChats(app) }
    return profile.await() to chats.await()
}
