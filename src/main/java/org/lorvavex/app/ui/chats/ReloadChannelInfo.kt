package org.lorvavex.app.ui.chats

import org.lorvavex.app.R
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.chatInvites
import org.lorvavex.app.data.inviteUrl
import org.lorvavex.app.data.mainInvite
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/**
 * Re-read the channel.
 *
 * The last argument tells whether a chat is already loaded.
 */
internal suspend fun reloadChannelInfo(
    chatState: MutableState<Chat?>,
    app: AppContainer,
    myIdState: MutableState<String>,
    chatId: String,
    loadFailedState: MutableState<String?>,
    context: Context,
) = reload(
    app,
    myIdState,
    chatId,
    chatState,
    loadFailedState,
    context,
    chatState.value != null,
)

/**
 * Loads the channel again into [chat] and the signed-in user's id into [myId]. A failure replaces
 * the screen with [loadFailed] while no channel is shown; with one shown it is a notice unless
 * [silent].
 */
internal suspend fun reload(
    app: AppContainer,
    myId: MutableState<String>,
    chatId: String,
    chat: MutableState<Chat?>,
    loadFailed: MutableState<String?>,
    context: Context,
    silent: Boolean,
) {
    myId.value = app.tokens.currentUserId() ?: ""
    runCatching { app.api.chat(chatId) }
        .onSuccess { got -> chat.value = got; loadFailed.value = null }
        .onFailure { e ->
            if (chat.value == null) loadFailed.value = e.explain(context, R.string.error_load)
            else if (!silent) Notices.show(e.explain(context, R.string.group_update_failed))
        }
}

/**
 * The channel's link into [link]: its public address when it has one; otherwise, when
 * [fetchIfMissing], the main invite from the chat's invite list, else the stored invite code
 * when its preview still leads to this channel.
 */
internal suspend fun loadLink(
    context: Context,
    chatId: String,
    chat: MutableState<Chat?>,
    link: MutableState<LinkState>,
    app: AppContainer,
    fetchIfMissing: Boolean,
) {
    chat.value?.let { publicLinkState(it) }?.let { link.value = it; return }
    if (!fetchIfMissing) {
        val code = ChannelLinks.code(context, chatId)
        link.value = if (code != null && runCatching { app.api.invitePreview(code) }.getOrNull()?.chatId == chatId) {
            LinkState.Ready(inviteUrl(code))
        } else LinkState.None
        return
    }
    runCatching { app.api.chatInvites(chatId) }
        .onSuccess { invites -> link.value = mainInvite(invites)?.let { LinkState.Ready(it.url) } ?: LinkState.None }
        .onFailure { link.value = LinkState.Failed }
}

/** The channel's latest post into [latest]; a failure keeps the one shown. */
internal suspend fun reloadLatest(app: AppContainer, chatId: String, latest: MutableState<Message?>) {
    runCatching { app.api.messages(chatId, 20) }.onSuccess { latest.value = latestChannelPost(it) }
}
