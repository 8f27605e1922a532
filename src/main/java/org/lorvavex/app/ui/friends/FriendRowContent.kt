/*
 * Draws one friend as a row: tapping the row opens the friend's profile, and a chat button asks
 * the API for a personal chat with that friend, then passes its id to onOpenChat. The shared
 * opening flag disables the button and blocks repeat taps while a request is running, and note
 * receives a readable message when the request fails.
 */
package org.lorvavex.app.ui.friends

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.explain

/** Строка друга с кнопкой «написать». */
internal class FriendRowContent(
    private val friend: UserPresence,
    private val onOpenProfile: ((String) -> Unit)?,
    private val onOpenChat: ((String) -> Unit)?,
    private val colors: FalconColors,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val context: Context,
    private val opening: MutableState<Boolean>,
    private val note: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A row tap passes the friend's id to onOpenProfile and does nothing when that handler is
        // null.
        FriendRow(friend, { onOpenProfile?.invoke(friend.id) }) {
            // Without a chat handler the button is not drawn at all.
            if (onOpenChat != null) {
                RoundAction(
                    Icons.Outlined.ChatBubbleOutline,
                    stringResource(R.string.friends_write),
                    Color.Transparent,
                    colors.accent, enabled = !opening.value,
                ) {
                    // Stops a second launch even if a click arrives before the disabled state is
                    // redrawn.
                    if (!opening.value) {
                        opening.value = true
                        scope.launch {
                            // runCatching turns a thrown exception into a failed Result, so the
                            // flag reset below runs whether the call succeeds or throws.
                            val result = runCatching { app.api.personalChat(friend.id) }
                            opening.value = false
                            // On failure, explain turns the error into a message, with the
                            // open-chat-failed string as the fallback text.
                            result.onSuccess { chat -> onOpenChat(chat.id) }
                                .onFailure { e ->
                                    note.value = e.explain(
                                        context.getString(R.string.contacts_open_chat_failed),
                                    )
                                }
                        }
                    }
                }
            }
        }
    }
}
