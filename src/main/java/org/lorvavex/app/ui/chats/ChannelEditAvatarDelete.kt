/*
 * Deletes a chat's avatar on the server; on success it clears the avatar in the shown chat state
 * and calls onChanged, and on failure it shows a notice. In both cases the photo-busy flag is then
 * reset.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.deleteChatAvatar
import org.lorvavex.app.ui.common.Notices

internal suspend fun deleteAvatarJob(container: AppContainer,
    chatId: String, onChanged: () -> Unit,
    chatState: MutableState<Chat?>,
    context: Context, photoBusy: MutableState<Boolean>) {
    runCatching {
        container.api.deleteChatAvatar(chatId)
    }.onSuccess {
        // Clear the avatar on the chat already shown instead of taking the server's copy.
        chatState.value = chatState.value?.copy(avatar = null)
        // Runs only after the local state has dropped the avatar.
        onChanged()
    }.onFailure {
        Notices.show(it.channelText(context, R.string.chedit_photo_failed))
    }
    photoBusy.value = false
}
