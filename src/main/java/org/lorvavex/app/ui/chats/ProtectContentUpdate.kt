/*
 * Sends the group's protect-content switch to the server. On success it copies the returned
 * setting into the shown chat, and on failure it shows a notice.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.updateChatAccess
import org.lorvavex.app.ui.common.Notices

private suspend fun setProtectContent(
    app: AppContainer,
    chatId: String,
    on: Boolean,
    chat: MutableState<Chat?>,
    context: Context,
    accessBusy: MutableState<String?>,
) {
    // The flag is taken from the server's answer rather than from on. Nothing is copied while no
    // chat is loaded.
    runCatching { app.api.updateChatAccess(chatId, protectContent = on) }
        .onSuccess { access -> chat.value = chat.value?.copy(protectContent = access.protectContent) }
        .onFailure {
            Notices.show(it.requestsText(context, InviteChatKind.Group, R.string.group_update_failed))
        }
    // Cleared on both outcomes, because runCatching keeps any error from escaping.
    accessBusy.value = null
}
