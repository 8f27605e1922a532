package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SocketEvent

/** Re-reads the requests place whenever this chat changes. */
internal class LinkRequestsCollector(
    private val chatId: String,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val place: MutableState<LinkRequestsPlace?>,
) : FlowCollector<SocketEvent> {
    /**
     * Other event types and other chats are ignored. Each matching event starts its own read, so
     * several quick changes mean several reads.
     */
    override suspend fun emit(event: SocketEvent) {
        if (event is SocketEvent.ChatChanged && event.chatId == chatId) {
            readLinkRequestsPlace(scope, app, chatId, place)
        }
    }

}

/** Reads where [chatId]'s join requests live: chat-wide, or a public channel that takes none. */
internal fun readLinkRequestsPlace(
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    place: MutableState<LinkRequestsPlace?>,
) {
    scope.launch {
        runCatching { app.api.chat(chatId) }.onSuccess { chat ->
            place.value = LinkRequestsPlace(
                chatWide = chat.joinByRequest,
                publicChannel = chat.type == "channel" && !chat.publicName.isNullOrBlank(),
            )
        }
    }
}

/** The requests place of [chatId] for the link edit sheet, read again when the chat changes. */
@Composable
internal fun rememberLinkRequestsPlace(app: AppContainer, chatId: String): LinkRequestsPlace {
    val place = remember(chatId) { mutableStateOf<LinkRequestsPlace?>(null) }
    LaunchedEffect(chatId) {
        readLinkRequestsPlace(this, app, chatId, place)
        app.socket.events.collect(LinkRequestsCollector(chatId, this, app, place))
    }
    return place.value ?: LinkRequestsPlace(chatWide = false, publicChannel = false)
}
