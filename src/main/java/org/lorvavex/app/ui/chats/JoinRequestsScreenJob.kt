/*
 * Silently reloads a list that is already held, keeping its size through loadJoinRequests. While
 * items is still null it returns at once, so the first load has to come from another caller.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

internal suspend fun joinRequestsScreenJob(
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
) {
    // Silent, so a failure keeps the shown rows and shows no notice; a 403 still closes the
    // screen.
    if (items.value != null) loadJoinRequests(items, app, chatId, inviteId, query, hasMore, loadFailed, context, kind, onBack, closing, true)
}
