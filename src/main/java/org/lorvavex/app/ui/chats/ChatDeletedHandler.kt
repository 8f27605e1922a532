package org.lorvavex.app.ui.chats

import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.SocketEvent

/**
 * Handles the [SocketEvent.ChatDeleted] event for the chat list by
 * forgetting the deleted chat; failures are ignored.
 */
private class ChatDeletedHandler(private val model: ChatListViewModel, private val event: SocketEvent) {
    suspend fun handle(scope: CoroutineScope) {
        scope.runCatching {
            // Any other event type fails this cast; runCatching swallows it, so nothing is
            // forgotten.
            val chatId = (event as SocketEvent.ChatDeleted).chatId
            forgetChat(model.app, chatId)
        }
    }
}
