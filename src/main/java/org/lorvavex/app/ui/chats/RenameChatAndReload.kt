/*
 * Renames a chat on the server, updates the local cache on success and then reloads the chat
 * state; an error from the server call becomes a notice.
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

private suspend fun renameChatAndReload(onChanged: () -> Unit, container: AppContainer, chatId: String, fresh: String, context: Context, myId: MutableState<String>, chat: MutableState<Chat?>, name: MutableState<String?>, loadFailed: MutableState<String?>) {
    runCatching { container.api.renameChat(chatId, fresh) }
        .onSuccess {
            Notices.show(context.getString(R.string.group_renamed))
            // Pull the rename into the local cache.
            runCatching { renameInCache(container, chatId, fresh) }
        }
        .onFailure {
            Notices.show(Failure(it, R.string.group_rename_failed).text(context))
        }
    reload(container, myId, chatId, chat, name, loadFailed, context)
    // onChanged runs after the reload, even when the rename failed.
    onChanged()
}
