/*
 * Sends a chosen chat theme to the API and re-reads the chat, then updates Compose state on the
 * main thread. A failure restores the previous theme and sets a note.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.setChatTheme

internal class ChatThemeApplier(
    private val app: AppContainer,
    private val chatId: String,
    private val ref: String,
    private val refetched: MutableState<Chat?>,
    private val pickedTheme: MutableState<PickedTheme?>,
    private val before: String,
    private val context: Context,
    private val note: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = runCatching { app.api.setChatTheme(chatId, ref) }
        // The chat is re-read only after the theme call succeeds; a failed re-read yields null
        // rather than an error.
        val chat = if (r.isSuccess) runCatching { app.api.chat(chatId) }.getOrNull() else null
        withContext(Dispatchers.Main) {
            r.onSuccess { s ->
                // When the refetched chat arrives it carries the new theme, so
                // the picked theme is cleared; otherwise the pick is kept.
                chat?.let { c -> refetched.value = c }
                // If the API returns null, the requested ref is kept as the picked theme.
                pickedTheme.value = if (chat != null) null else PickedTheme(s ?: ref)
            }
            r.onFailure {
                pickedTheme.value = PickedTheme(before)
                note.value = context.getString(R.string.themes_chat_failed)
            }
        }
    }

}
