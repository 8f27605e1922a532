package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/**
 * Re-read the channel.
 *
 * The last argument tells whether a chat is already loaded.
 */
private suspend fun reloadChannelInfo(
    chatState: MutableState<Chat?>,
    app: AppContainer,
    myIdState: MutableState<String>,
    chatId: String,
    loadFailedState: MutableState<String?>,
    context: Context,
) = reload(
    app,
    myIdState,
    chatId,
    chatState,
    loadFailedState,
    context,
    chatState.value != null,
)
