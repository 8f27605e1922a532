package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.Chat
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/** Leaves the channel; on success the chat and its stored link are forgotten locally. */
private fun leave(scope: CoroutineScope, container: AppContainer, chatId: String, context: Context, onLeft: () -> Unit) {
    scope.launch {
        runCatching { container.api.leaveChat(chatId) }
            .onSuccess {
                // Local records are removed only after the server call succeeds, so a failed leave
                // keeps the chat and its stored link.
                forgetChat(container, chatId)
                ChannelLinks.forget(context, chatId)
                Notices.show(context.getString(R.string.group_left_channel))
                onLeft()
            }
            .onFailure { e ->
                Notices.show(e.explain(context, R.string.group_leave_failed))
            }
    }
}

/** Makes sure an invite link exists, then opens the share sheet for it. */
private fun shareLink(
    scope: CoroutineScope, context: Context, chat: Chat?,
    linkState: MutableState<LinkState>, chatState: MutableState<Chat>,
    myIdState: MutableState<String>, container: AppContainer, chatId: String,
) {
    scope.launch {
        // A null result from ensureLink ends the coroutine here, so the share sheet is never
        // opened without a URL.
        val url = ensureLink(linkState, chatState, myIdState, container, chatId, context)
            ?: return@launch
        // A null chat still shares, with an empty name.
        shareChannelLink(context, chat?.name ?: "", url)
    }
}
