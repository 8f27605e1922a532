package org.lorvavex.app.ui.bots.groups

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatBotsAnswer
import org.lorvavex.app.data.botProfile
import org.lorvavex.app.data.chatBots

/**
 * Parallel load of chat + group-bot list + target bot profile.
 *
 * Profile is null when loading it fails; the chat and bot list are still returned.
 */
internal suspend fun CoroutineScope.loadBotRights(app: AppContainer, chatId: String, botId: String): Triple<Chat, ChatBotsAnswer, BotProfile?> = kotlinx.coroutines.coroutineScope {
    // Inside coroutineScope, a failure of the chat or bot-list request cancels the other requests
    // and is rethrown from this call, so no partial Triple is returned.
    val chat = async { app.api.chat(chatId) }
    val chatBots = async { app.api.chatBots(chatId) }
    val profile = async { runCatching { app.api.botProfile(botId) }.getOrNull() }
    Triple(chat.await(), chatBots.await(), profile.await())
}
