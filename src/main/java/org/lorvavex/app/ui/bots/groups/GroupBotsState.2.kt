package org.lorvavex.app.ui.bots.groups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotMarkup
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.botButtonUrlHost
import org.lorvavex.app.data.parseBotMarkup
import org.lorvavex.app.ui.bots.BotAlertDialog
import org.lorvavex.app.ui.bots.openBotUrl
import org.lorvavex.app.ui.common.FalconAlert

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
