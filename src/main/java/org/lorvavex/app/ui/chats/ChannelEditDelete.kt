package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.deleteChannel
import org.lorvavex.app.data.channelDeletedText
import org.lorvavex.app.ui.common.Notices

// Delete the channel on the server, forget it locally, then leave this screen.
internal suspend fun deleteChannelJob(container: AppContainer,
    chatId: String, context: Context, title: String,
    onDeleted: () -> Unit,
    deleting: MutableState<Boolean>) {
    runCatching {
        container.api.deleteChannel(chatId)
    }.onSuccess {
        // Local cleanup happens only after the server confirms, so a failed delete keeps the chat
        // and its link.
        forgetChat(container, chatId)
        ChannelLinks.forget(context, chatId)
        // A brief confirmation that the channel is gone.
        Notices.show(channelDeletedText(context, title))
        onDeleted()
    }.onFailure {
        // The screen stays open.
        Notices.show(it.channelText(context, R.string.chedit_delete_failed))
    }
    // Cleared on both paths, including after onDeleted has already run.
    deleting.value = false
}
