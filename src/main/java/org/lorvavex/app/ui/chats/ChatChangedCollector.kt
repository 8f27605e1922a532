package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.SocketEvent

/** Reloads the chat when the server reports that this chat changed. */
private class ChatChangedCollector<T>(
    private val chatId: String,
    private val app: AppContainer,
    private val myId: MutableState<String?>,
    private val chat: MutableState<Chat?>,
    private val name: MutableState<String>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
) : FlowCollector<SocketEvent> {

    override suspend fun emit(value: SocketEvent) {
        // Other event types, and changes to other chats, are ignored.
        if (value is SocketEvent.ChatChanged && value.chatId == chatId) {
            // Always passes true, since a change event can only refer to a chat this screen is
            // already showing.
            reload(app, myId, chatId, chat, name, loadFailed, context, true)
        }
    }
}
