/*
 * Saves a newly made theme through the preferences, then picks the saved copy for the chat by a
 * ref built from its id.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomTheme

internal suspend fun saveChatThemeAndPick(
    app: AppContainer,
    made: CustomTheme,
    haptics: HapticFeedback,
    target: ThemeTarget,
    onPickChat: (String?) -> Unit,
    chat: MutableState<String?>,
) {
    // A null result from saveCustomTheme ends the call with nothing picked.
    val theme = app.preferences.saveCustomTheme(made) ?: return
    // Moves to the main dispatcher for the pick, whichever dispatcher ran the save.
    withContext(Dispatchers.Main) {
        // A saved theme with id abc gives the ref c:abc.
        pickChatTheme(haptics, target, app, onPickChat, chat, "c:${theme.id}")
    }
}
