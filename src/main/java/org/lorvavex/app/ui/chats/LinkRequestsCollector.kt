package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SocketEvent

/** Re-reads the requests place whenever this chat changes. */
private class LinkRequestsCollector(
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
