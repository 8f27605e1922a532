package org.lorvavex.app.ui.chats

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.channelDeletedText
import org.lorvavex.app.data.deleteChannel
import org.lorvavex.app.ui.common.Notices

/**
 * Delete the channel on the server, then forget it locally, tell the user
 * and hand control back to the caller.
 */
internal suspend fun deleteChannelAndNotify(
    app: AppContainer,
    chatId: String,
    cx: Context,
    title: String,
    onDeleted: () -> Unit,
) = runCatching { app.api.deleteChannel(chatId) }
    .onSuccess {
        // Local state is dropped only after the server delete succeeds; on failure the channel
        // stays remembered and only an error notice is shown.
        forgetChat(app, chatId)
        ChannelLinks.forget(cx, chatId)
        Notices.show(channelDeletedText(cx, title))
        // Runs last, after the notice is queued.
        onDeleted()
    }
    .onFailure { Notices.show(it.channelText(cx, R.string.chedit_delete_failed)) }
