/*
 * Pull-to-refresh load: reloads the list with failure notices enabled, then clears the refreshing
 * flag.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

internal suspend fun refreshJoinRequests(
    items: MutableState<List<JoinRequestItem>?>,
    app: AppContainer,
    chatId: String,
    inviteId: String,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    loadFailed: MutableState<String?>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // Not silent, so once rows are shown a failure appears as a notice; a 403 closes the screen
    // instead.
    loadJoinRequests(items, app, chatId, inviteId, query, hasMore, loadFailed, context, kind, onBack, closing, false)
    // Runs after success or a handled failure; a rethrown cancellation skips it.
    refreshing.value = false
}
