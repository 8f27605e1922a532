/*
 * Reloads the group chat, its name and the current user's id into the given states through reload.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

private suspend fun groupSettingsJob(
    chat: MutableState<Chat?>,
    app: AppContainer,
    myId: MutableState<String?>,
    chatId: String,
    name: MutableState<String>,
    loadFailed: MutableState<String?>,
    context: Context,
) {
    // Silent exactly when a chat is already shown, so a failed refresh then shows no notice and
    // keeps the old chat.
    reload(app, myId, chatId, chat, name, loadFailed, context, chat.value != null)
}
