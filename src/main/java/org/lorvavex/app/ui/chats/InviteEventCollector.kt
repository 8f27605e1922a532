/*
 * Collects socket events for one chat and reruns `load` whenever an event concerns that chat,
 * passing `silent = true` each time. The collector keeps no state of its own. Every `MutableState`
 * it receives goes straight to `load`, so the results land in the state holders the screen owns.
 * The shown invite id is read from `shownIdState` only when an event arrives, so changing that
 * state changes which link-use events trigger a reload.
 */
package org.lorvavex.app.ui.chats

/** Live invite screens follow link/join changes pushed over the socket. */
internal class InviteEventCollector(
    private val chatId: String,
    private val shownIdState: androidx.compose.runtime.MutableState<String?>,
    private val app: org.lorvavex.app.data.AppContainer,
    private val linkState: androidx.compose.runtime.MutableState<org.lorvavex.app.data.InviteLink?>,
    private val loadFailedState: androidx.compose.runtime.MutableState<String?>,
    private val joinersState: androidx.compose.runtime.MutableState<List<org.lorvavex.app.data.InviteJoiner>>,
    private val totalState: androidx.compose.runtime.MutableState<Int>,
    private val hasMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val kind: org.lorvavex.app.data.InviteChatKind,
    private val onBack: () -> Unit,
    private val closingState: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<org.lorvavex.app.data.SocketEvent> {
    /**
     * Three independent checks run in order. Events of other types, or for a different `chatId`,
     * pass all of them and do nothing. Any matching `load` call finishes before `emit` returns, so
     * the next event is not handled until then.
     */
    override suspend fun emit(value: org.lorvavex.app.data.SocketEvent) {
        // The shown link was used: refresh it.
        if (value is org.lorvavex.app.data.SocketEvent.InviteLinkUsed && value.chatId == chatId &&
            value.inviteId == shownIdState.value
        ) load(
            app,
            chatId,
            shownIdState,
            linkState,
            loadFailedState,
            joinersState,
            totalState,
            hasMoreState,
            context,
            kind,
            onBack,
            closingState,
            silent = true
        )
        // The chat's links or join requests changed: refresh silently.
        if (value is org.lorvavex.app.data.SocketEvent.InviteLinksChanged && value.chatId == chatId) load(
            app,
            chatId,
            shownIdState,
            linkState,
            loadFailedState,
            joinersState,
            totalState,
            hasMoreState,
            context,
            kind,
            onBack,
            closingState,
            silent = true
        )
        if (value is org.lorvavex.app.data.SocketEvent.JoinRequestsChanged && value.chatId == chatId) load(
            app,
            chatId,
            shownIdState,
            linkState,
            loadFailedState,
            joinersState,
            totalState,
            hasMoreState,
            context,
            kind,
            onBack,
            closingState,
            silent = true
        )
    }
}
