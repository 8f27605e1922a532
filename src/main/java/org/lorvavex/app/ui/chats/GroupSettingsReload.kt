package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

/** Reloads the settings chat, leaving the last flag of [reload] at its default. */
private suspend fun groupSettingsReload(
    app: AppContainer,
    myId: MutableState<String?>,
    chatId: String,
    chat: MutableState<Chat?>,
    name: MutableState<String>,
    loadFailed: MutableState<String?>,
    context: Context,
) {
    // Unlike the job variant, this ignores whether a chat is already loaded.
    reload(app, myId, chatId, chat, name, loadFailed, context)
}

/**
 * Loads [chatId] again into [chat] and [name], and the signed-in user's id into [myId]. A failure
 * goes to [loadFailed] while no chat is shown yet; with a chat shown it is a notice unless
 * [silent].
 */
internal suspend fun <M : String?, S : String?> reload(
    app: AppContainer,
    myId: MutableState<M>,
    chatId: String,
    chat: MutableState<Chat?>,
    name: MutableState<S>,
    loadFailed: MutableState<String?>,
    context: Context,
    silent: Boolean = false,
) {
    @Suppress("UNCHECKED_CAST")
    myId.value = app.tokens.currentUserId().orEmpty() as M
    runCatching { app.api.chat(chatId) }.onSuccess { loaded ->
        chat.value = loaded
        @Suppress("UNCHECKED_CAST")
        name.value = loaded.name.orEmpty() as S
        loadFailed.value = null
    }.onFailure { e ->
        if (chat.value == null) loadFailed.value = Failure(e, R.string.group_load_failed).text(context)
        else if (!silent) Notices.show(Failure(e, R.string.group_update_failed).text(context))
    }
}
