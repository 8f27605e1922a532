/*
 * Builds view models from the shared AppContainer by testing the requested class against each
 * supported model in turn; any class that matches none throws IllegalArgumentException.
 */
package org.lorvavex.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.auth.AuthViewModel
import org.lorvavex.app.ui.chat.ChatViewModel
import org.lorvavex.app.ui.chats.ChatListViewModel

/** Фабрика ViewModel: модели получают зависимости из [AppContainer]. */
class Factory(private val app: AppContainer, private val chatId: String? = null) : ViewModelProvider.Factory {
    /**
     * Each cast holds because isAssignableFrom has just shown that the built model is a T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when {
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> AuthViewModel(app) as T
            modelClass.isAssignableFrom(ChatListViewModel::class.java) -> ChatListViewModel(app) as T
            // Only this model uses chatId; without it requireNotNull throws
            // IllegalArgumentException, so a chat screen needs a factory built with the id.
            modelClass.isAssignableFrom(ChatViewModel::class.java) ->
                ChatViewModel(app, requireNotNull(chatId) { "переписке нужен её идентификатор" }) as T
            else -> throw IllegalArgumentException("Неизвестная модель: ${modelClass.name}")
        }
}
