/*
 * Asks the server to leave a chat, and only on success forgets it locally, shows a channel or
 * group notice and calls onLeft; a failure only shows a notice.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

/**
 * Leaves the group or channel `chatId` and forgets it locally on success.
 */
internal suspend fun leaveGroup(
    app: AppContainer,
    chatId: String,
    context: Context,
    isChannel: Boolean,
    onLeft: () -> Unit,
) {
    runCatching { app.api.leaveChat(chatId) }
        .onSuccess {
            forgetChat(app, chatId)
            Notices.show(
                context.getString(
                    if (isChannel) R.string.group_left_channel else R.string.group_left_group,
                ),
            )
            // Not reached on failure, so the caller is never told to move away from a chat it
            // still belongs to.
            onLeft()
        }
        .onFailure { Notices.show(Failure(it, R.string.group_leave_failed).text(context)) }
}
