package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

private suspend fun runChannelAdminsJob(
        app: AppContainer,
        chatId: String,
        chatState: MutableState<Chat?>,
        myIdState: MutableState<String>,
) {
    // With no current user, the id becomes an empty string.
    myIdState.value = app.tokens.currentUserId() ?: ""
    // A failed fetch leaves the previous chat value in place.
    runCatching { app.api.chat(chatId) }.onSuccess { chatState.value = it }
}

/** Loads the signed-in user's id and the channel for the admins screen; a failed fetch changes nothing. */
internal suspend fun loadChannelAdmins(
    app: AppContainer,
    onMyId: (String) -> Unit,
    chatId: String,
    onChat: (Chat) -> Unit,
) {
    onMyId(app.tokens.currentUserId() ?: "")
    runCatching { app.api.chat(chatId) }.onSuccess(onChat)
}
