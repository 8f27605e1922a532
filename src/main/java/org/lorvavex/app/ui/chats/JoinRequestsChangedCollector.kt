/*
 * Turns socket events into silent reloads of the join-request list. Only a JoinRequestsChanged
 * event whose chatId matches this screen triggers loadJoinRequests, which keeps the current list
 * size. Being silent, a failed background reload leaves the shown rows with no notice.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.SocketEvent

internal class JoinRequestsChangedCollector(
    private val chatId: String,
    private val items: MutableState<List<JoinRequestItem>?>,
    private val app: AppContainer,
    private val inviteId: String,
    private val query: MutableState<String>,
    private val hasMore: MutableState<Boolean>,
    private val loadFailed: MutableState<String?>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Other event kinds and other chats are dropped. Emit suspends until the reload ends, so
        // events are handled one after another.
        if (value is SocketEvent.JoinRequestsChanged && value.chatId == chatId) {
            loadJoinRequests(items, app, chatId, inviteId, query, hasMore, loadFailed, context, kind, onBack, closing, true)
        }
    }
}
