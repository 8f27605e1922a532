/*
 * Reloads a chat by key into a shared state holder.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

private suspend fun refetchChat(
    app: AppContainer,
    chatKey: String,
    refetched: MutableState<Chat?>,
) {
    // Failures are swallowed and the previous value stays.
    runCatching { app.api.chat(chatKey) }
        .onSuccess { refetched.value = it }
}
