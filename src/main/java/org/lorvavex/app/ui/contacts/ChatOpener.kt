package org.lorvavex.app.ui.contacts

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.Api
import org.lorvavex.app.ui.common.explain

/**
 * Opens the personal chat with a user through [Api.personalChat].
 *
 * When the request fails the reason is left in [error] for the screen to show.
 * Concurrent opens are not possible: [open] is ignored while one is in flight.
 */
class ChatOpener(
    private val api: Api,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /** The user whose chat is being opened, or null while idle. */
    var opening by mutableStateOf<String?>(null)
        private set

    /** Message set when [open] fails. */
    var error by mutableStateOf<String?>(null)

    /** Called with the ready chat id. */
    internal var onOpened: (String) -> Unit = {}

    fun open(userId: String) {
        if (opening != null) return
        // Set before launching, so a second call made before the coroutine starts is already
        // rejected.
        opening = userId
        scope.launch {
            try {
                // onOpened runs while opening is still set, so a call to open from inside it is
                // ignored.
                runCatching { api.personalChat(userId) }
                    .onSuccess { onOpened(it.id) }
                    .onFailure { error = it.explain(
                        context.getString(R.string.contacts_open_chat_failed),
                    ) }
            } finally {
                // Cleared in finally so a failed or cancelled request never leaves later opens
                // blocked.
                opening = null
            }
        }
    }
}

/**
 * A [ChatOpener] kept across recompositions; [onOpened] is called with the chat id once the
 * personal chat is ready. The latest [onOpened] is the one used.
 */
@Composable
fun rememberChatOpener(api: Api, onOpened: (String) -> Unit): ChatOpener {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val opener = remember(api) { ChatOpener(api, scope, context) }
    opener.onOpened = onOpened
    return opener
}
