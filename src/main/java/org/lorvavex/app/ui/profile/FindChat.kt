package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/**
 * Unlike the sibling loaders, failures here are thrown, not returned as Result.
 */
suspend fun AppContainer.findChat(chatId: String, userId: String, me: String): Chat =
    existingChat(chatId, userId, me)
