package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/**
 * Unlike the sibling loaders, failures here are thrown, not returned as Result.
 */
suspend fun AppContainer.findChat(chatId: String, userId: String, me: String): Chat =
    existingChat(chatId, userId, me)

/**
 * The chat [chatId] when given, else the personal chat with [userId] among the chats of [me];
 * throws when there is none, so nothing is created just by looking.
 */
suspend fun AppContainer.existingChat(chatId: String, userId: String, me: String): Chat =
    if (chatId.isNotBlank()) api.chat(chatId)
    else api.chats().first { chat ->
        chat.type == "personal" && chat.members.any { it.userId == userId } &&
            (userId == me || chat.members.any { it.userId == me })
    }
