/*
 * Packs the load-more action as a function object. It passes its captured state to
 * loadMoreJoinRequests, which appends the next page unless a load is already running or no row is
 * shown.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

private class LoadMoreJoinRequestsAction(
    private val scope: CoroutineScope,
    private val items: MutableState<List<JoinRequestItem>?>,
    private val loadingMore: MutableState<Boolean>,
    private val app: AppContainer,
    private val chatId: String,
    private val inviteId: String,
    private val query: MutableState<String>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
    private val kind: InviteChatKind,
) : () -> Unit {
    /**
     * Returns immediately; the fetch runs in a coroutine launched in scope.
     */
    override fun invoke() =
        loadMoreJoinRequests(scope, items, loadingMore, app, chatId, inviteId, query, hasMore, context, kind)
}
