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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.data.BotMarkup
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.parseBotMarkup
import org.lorvavex.app.ui.bots.BotAlertDialog
import org.lorvavex.app.ui.bots.openBotUrl
import org.lorvavex.app.ui.common.FalconAlert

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

/**
 * Bot state for a group or channel chat, or null when group bots or bots in
 * general are switched off, or the chat is neither a group nor a channel.
 * Bot callback answers for this chat arriving on the socket are handed to it.
 */

@Composable
fun rememberGroupBots(
    app: AppContainer,
    chatId: String,
    chatType: String,
    note: (String) -> Unit,
): GroupBotsState? {
    val flag by BotsSupport.groups.collectAsState()
    val globalFlag by BotsSupport.enabled.collectAsState()
    val isGroup = chatType == "group" || chatType == "channel"
    // The early return skips every remembered value below, so turning bots off drops the state and
    // turning them on again starts a fresh one.
    if (!(flag && globalFlag) || !isGroup) return null
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new state per chat, so a pending URL confirmation or alert is never carried into another
    // chat.
    val state = remember(chatId) { GroupBotsState(app, scope, context) }
    // Read through the updated state so the collector always calls the latest note without
    // restarting the effect when the caller passes a new lambda.
    val toast by rememberUpdatedState(note)
    // Keyed on chatId, so switching chats cancels this collection and starts one filtered to the
    // new chat. Returning null above also leaves the effect and stops the collection.
    LaunchedEffect(chatId) {
        app.socket.events.collect { event ->
            if (event is SocketEvent.BotAnswer && event.answer.chatId == chatId) {
                state.onAnswer(event.answer) { toast(it) }
            }
        }
    }
    return state
}

/** The inline buttons to render under [message], or null unless it is from a
 * bot and its markup parses as inline buttons. */
fun groupBotButtons(message: Message): BotMarkup.Inline? {
    if (!isFromBot(message)) return null
    val raw = message.markup ?: return null
    val markup = raw.parseBotMarkup() ?: return null
    // Markup of any other kind gives null here.
    return markup as? BotMarkup.Inline
}

/** True for a message sent via a bot or by a bot account. */
fun isFromBot(message: Message): Boolean =
    message.viaBot != null || message.sender?.accountKind == "bot"

/** Confirmation before opening a bot button's URL, and a bot's callback alert. */
@Composable
fun GroupBotsDialogs(state: GroupBotsState) {
    val context = LocalContext.current
    // Confirming clears the URL before opening it, so the dialog closes either way. A URL with no
    // readable host shows an empty name in the title.
    state.confirmUrl?.let { url ->
        FalconAlert(
            title = stringResource(R.string.bot_open_site, botButtonUrlHost(url) ?: ""),
            onDismiss = { state.confirmUrl = null },
            modifier = Modifier.testTag("bot.url.confirm"),
            confirmLabel = stringResource(R.string.bot_open),
            onConfirm = { state.confirmUrl = null; openBotUrl(context, url) },
        )
    }
    state.alert?.let { text ->
        BotAlertDialog(text, null, onDismiss = { state.alert = null })
    }
}
