package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message

/** Load the channel's latest message. */
private suspend fun reloadLatestOnStart(
    app: AppContainer,
    chatId: String,
    latest: MutableState<Message?>,
) = reloadLatest(app, chatId, latest)
