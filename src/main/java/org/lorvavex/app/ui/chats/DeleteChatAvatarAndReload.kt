/*
 * Deletes a chat's avatar on the server and then reloads the chat into the given state holders,
 * whether or not the delete succeeded; a failure becomes a notice rather than an exception.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.deleteChatAvatar
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

private suspend fun deleteChatAvatarAndReload(container: AppContainer, chatId: String, onChanged: () -> Unit, context: Context, myId: MutableState<String>, chat: MutableState<Chat?>, name: MutableState<String?>, loadFailed: MutableState<String?>, photoBusy: MutableState<Boolean>) {
    runCatching { container.api.deleteChatAvatar(chatId) }
        .onSuccess { onChanged() }
        .onFailure {
            Notices.show(Failure(it, R.string.chedit_photo_failed).text(context))
        }
    reload(container, myId, chatId, chat, name, loadFailed, context, true)
    // photoBusy stays true until reload has finished, so it is cleared only once fresh data is
    // loaded.
    photoBusy.value = false
}
