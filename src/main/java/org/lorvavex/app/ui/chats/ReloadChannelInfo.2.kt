package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

// Reloads the channel info.
private suspend fun reloadChannelInfo(
    app: AppContainer, myId: MutableState<String>, chatId: String,
    chat: MutableState<Chat?>, loadFailed: MutableState<String?>, context: Context,
) {
    // The trailing false is fixed for every reload made through this function.
    reload(app, myId, chatId, chat, loadFailed, context, false)
}
