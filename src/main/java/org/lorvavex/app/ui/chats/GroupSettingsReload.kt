package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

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
