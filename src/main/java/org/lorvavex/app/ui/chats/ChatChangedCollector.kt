package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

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

/**
 * Loads [chatId] again into [chat] and [name]. A failure goes to [loadFailed] while no chat is
 * shown yet; with a chat shown it is a notice unless [silent].
 */
private suspend fun reload(
    app: AppContainer,
    myId: MutableState<String?>,
    chatId: String,
    chat: MutableState<Chat?>,
    name: MutableState<String>,
    loadFailed: MutableState<String?>,
    context: Context,
    silent: Boolean,
) {
    myId.value = app.tokens.currentUserId()
    runCatching { app.api.chat(chatId) }.onSuccess { loaded ->
        chat.value = loaded
        name.value = loaded.name.orEmpty()
        loadFailed.value = null
    }.onFailure { e ->
        if (chat.value == null) loadFailed.value = Failure(e, R.string.error_load).text(context)
        else if (!silent) Notices.show(Failure(e, R.string.error_load).text(context))
    }
}
