/*
 * Turns socket events into reloads of one chat's invite-link overview. Each emitted event is
 * checked against chatId, and a match starts a full load that also keeps a channel's stored code
 * in step.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview
import org.lorvavex.app.data.SocketEvent

/** Reloads the overview when a socket event concerns this chat. */
internal class InviteLinksEventCollector(
    private val chatId: String,
    private val app: AppContainer,
    private val overview: MutableState<InviteLinksOverview?>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Only these four event types carry a chat id to compare. Any other event, and any of
        // these for another chat, is ignored.
        val matches = when (value) {
            is SocketEvent.InviteLinksChanged -> value.chatId == chatId
            is SocketEvent.InviteLinkUsed -> value.chatId == chatId
            is SocketEvent.ChatChanged -> value.chatId == chatId
            is SocketEvent.JoinRequestsChanged -> value.chatId == chatId
            else -> false
        }
        // Each match sends a fresh request. A 403 closes the screen only once because of closing.
        if (matches) loadInviteLinks(
            app, chatId, overview, loadFailed, context, kind, onBack, closing, updateCache = true
        )
    }
}
