package org.lorvavex.app.ui.bots.groups

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotButton
import org.lorvavex.app.data.BotCallbackAnswer
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.botButtonUrlHost
import org.lorvavex.app.data.botPress
import org.lorvavex.app.ui.bots.copyBotText

/**
 * Per-screen bot-buttons press coordinator for group chats.
 */
class GroupBotsState(
    private val app: AppContainer,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /** Keys of presses in flight, formatted as "messageId|buttonId". */
    var pending by mutableStateOf<Set<String>>(emptySet())
        private set

    var alert by mutableStateOf<BotCallbackAnswer?>(null)
    var confirmUrl by mutableStateOf<String?>(null)

    fun pendingFor(messageId: String): Set<String> {
        // The trailing "|" keeps message "1" from matching keys of message "12", such as "12|b".
        val prefix = "$messageId|"
        return pending.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
    }

    fun press(message: Message, button: BotButton, note: (String) -> Unit) {
        when (button.kind) {
            "callback" -> callback(message, button, note)
            "url" -> if (botButtonUrlHost(button.url) != null) confirmUrl = button.url
            "copy" -> { copyBotText(context, button.copy.orEmpty()); note(context.getString(R.string.bot_copied)) }
        }
    }

    private fun callback(message: Message, button: BotButton, note: (String) -> Unit) {
        val key = "${message.id}|${button.id}"
        // A second tap on the same button is ignored while its press is still in flight, so the
        // bot gets one request per key.
        if (key in pending) return
        pending = pending + key
        scope.launch {
            // Socket first, HTTP API as fallback.
            val res = app.socket.botPress(message.id, button.id) ?: runCatching { app.api.botPress(message.id, button.id) }.getOrNull()
            if (res == null || !res.ok) {
                pending = pending - key
                // Codes not listed here, and "too_many", show nothing. Only a failed press with no
                // error code, including when both transports fail, gets the generic failure note.
                when (res?.error) {
                    "too_many" -> {}
                    "bot_off" -> note(context.getString(R.string.bot_off))
                    "stale" -> note(context.getString(R.string.bot_buttons_changed))
                    "not_found" -> note(context.getString(R.string.botg_err_bot_not_in_chat))
                    "stopped" -> note(context.getString(R.string.botg_err_bot_blocked))
                    null -> note(context.getString(R.string.bot_failed))
                }
                return@launch
            }
            // Keep the spinner until the bot answers or the timeout passes.
            delay(PRESS_SPIN_MS)
            // If onAnswer has already cleared this key, removing it again changes nothing.
            pending = pending - key
        }
    }

    /** Clears the matching pending press and shows the bot's answer text, if any. */
    fun onAnswer(answer: BotCallbackAnswer, note: (String) -> Unit) {
        pending = pending - "${answer.messageId}|${answer.buttonId}"
        // A blank answer still clears the spinner but shows nothing.
        val text = answer.text?.takeIf { it.isNotBlank() } ?: return
        if (answer.alert) alert = answer.copy(text = text)
        else note(listOfNotNull(answer.botName?.takeIf { it.isNotBlank() }, text).joinToString(": "))
    }

    private companion object {
        const val PRESS_SPIN_MS = 15_000L
    }
}
