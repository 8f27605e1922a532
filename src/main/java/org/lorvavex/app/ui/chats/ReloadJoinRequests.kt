package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

/**
 * Same load as the screen job and change collector, except the final flag is false rather than
 * true.
 */
internal suspend fun reloadJoinRequests(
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
) = loadJoinRequests(items, app, chatId, inviteId, query, hasMore, loadFailed, context, kind, onBack, closing, false)
