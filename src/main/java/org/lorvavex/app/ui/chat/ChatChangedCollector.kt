/*
 * Collects socket events, reacting only to change events for one chat and storing the fetched chat
 * in Compose state.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.SocketEvent

/** Re-fetches the chat when the socket signals a change for this chat. */
internal class ChatChangedCollector(
    private val chatId: String,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val refetched: MutableState<Chat?>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        if (value !is SocketEvent.ChatChanged || value.chatId != chatId) return
        // Fetch failures are ignored, so the state keeps its last chat.
        runCatching { app.api.chat(chatId) }.onSuccess { refetched.value = it }
    }

}
