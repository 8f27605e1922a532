/*
 * Uploads a file as a chat's avatar, deletes the file afterwards and reloads the chat into the
 * given state holders; a failed upload only shows a notice and skips onChanged.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.uploadChatAvatar
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

private suspend fun uploadChatAvatarAndReload(container: AppContainer, chatId: String, file: File, onChanged: () -> Unit, context: Context, myId: MutableState<String>, chat: MutableState<Chat?>, name: MutableState<String?>, loadFailed: MutableState<String?>, photoBusy: MutableState<Boolean>) {
    runCatching { container.api.uploadChatAvatar(chatId, file) }
        .onSuccess { onChanged() }
        .onFailure {
            Notices.show(Failure(it, R.string.chedit_photo_failed).text(context))
        }
    // The file is removed whether or not the upload worked; an error while deleting it is ignored.
    runCatching { file.delete() }
    reload(container, myId, chatId, chat, name, loadFailed, context, true)
    photoBusy.value = false
}
