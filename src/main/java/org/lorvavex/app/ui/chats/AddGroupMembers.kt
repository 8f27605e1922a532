/*
 * Asks the server to add the picked ids to a group chat, reloads the chat on success or failure,
 * and on success compares member counts before and after to choose a full or partial success
 * notice.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

/** Adds the picked `ids` to the group and reports how many were added. */
internal suspend fun addGroupMembers(
    chatState: MutableState<Chat?>,
    app: AppContainer,
    chatId: String,
    ids: List<String>,
    onChanged: () -> Unit,
    context: Context,
    myId: MutableState<String?>,
    name: MutableState<String?>,
    loadFailed: MutableState<String?>,
) {
    // Captured before the call; a chat that is not loaded yet counts as 0 members.
    val before = chatState.value?.members?.size ?: 0
    runCatching {
        app.api.addMembers(chatId, ids)
    }.onSuccess {
        reload(app, myId, chatId, chatState, name, loadFailed, context)
        onChanged()
        // Example: 5 members before, 3 ids picked and 7 after the reload gives 2, so the partial
        // notice reads 2 of 3; if the chat is null after the reload, this gives 0.
        val count = (chatState.value?.members?.size ?: before) - before
        Notices.show(
            if (count >= ids.size) context.getString(R.string.group_added, count)
            else context.getString(R.string.group_added_partly, count, ids.size),
        )
    }.onFailure {
        Notices.show(Failure(it, R.string.group_add_failed).text(context))
        // Reload the chat after a failure too.
        reload(app, myId, chatId, chatState, name, loadFailed, context)
    }
}
