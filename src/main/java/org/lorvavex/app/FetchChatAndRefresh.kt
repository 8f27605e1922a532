/*
 * When no chat is passed in as known, loads chatId from app.api into fetched and then refreshes
 * listVm. This reruns whenever known or chatId changes.
 */
package org.lorvavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.lorvavex.app.data.Chat

@Composable
internal fun FetchChatAndRefresh(
    known: Chat?,
    listVm: org.lorvavex.app.ui.chats.ChatListViewModel,
    app: org.lorvavex.app.data.AppContainer,
    chatId: String,
    fetched: androidx.compose.runtime.MutableState<Chat?>,
) {
    LaunchedEffect(known, chatId) {
        if (known != null) return@LaunchedEffect
        // A failed fetch is swallowed and leaves fetched unchanged, and the list refresh below
        // still runs.
        runCatching { app.api.chat(chatId) }.onSuccess { fetched.value = it }
        listVm.refresh()
    }
}
