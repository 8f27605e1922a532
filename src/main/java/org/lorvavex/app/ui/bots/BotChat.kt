package org.lorvavex.app.ui.bots

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import java.text.NumberFormat

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotKeyboard
import org.lorvavex.app.data.BotMarkup
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatBotInfo
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.data.parseBotMarkup

/**
 * Per-chat bot plumbing: [rememberBotChat] + [BotChatState] (commands, callbacks,
 * socket answers), [botKeyboardOf] / [botForceReplyOf] (markup parsing for the
 * input area) and [botHeaderStatus] (app-bar status line).
 */

const val MONTHLY_USERS_SHOWN = 50

/**
 * Wires a chat into the Bots System. Returns the state object to feed the other
 * helpers, or null when the chat has no bot and the peer isn't a bot account
 * with Bots System enabled.
 */
@Composable
fun rememberBotChat(
    app: AppContainer, chatId: String, peer: UserPresence?, chat: Chat?
): BotChatState? {
    val enabled by BotsSupport.enabled.collectAsState()
    val chatBot = chat?.bot
    LaunchedEffect(app) { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
    // Remember the peer's account kind for the support check.
    LaunchedEffect(peer?.id, peer?.accountKind) { BotsSupport.remember(peer?.id, peer?.accountKind) }
    // A chat's own bot stays active even while Bots System is disabled.
    val active = chatBot != null || (enabled && peer?.accountKind == "bot")
    if (!active) return null
    val botId = chatBot?.id ?: peer?.id
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember(chatId, botId) { BotChatState(app, scope, context, botId) }
    // Server-side start/stop changes invalidate the optimistic flip.
    LaunchedEffect(chatBot?.started, chatBot?.stopped) {
        // This also runs on first composition, so local overrides start cleared.
        state.startedLocal = null; state.stoppedLocal = null
    }
    // Refresh the bot card when Bots System flips on/off or the command list
    // version changes.
    LaunchedEffect(botId, chatBot?.commandsVersion, enabled) {
        if (enabled || chatBot != null) state.load(chatBot)
    }
    // Bot answers for this chat arrive over the socket.
    LaunchedEffect(chatId) {
        // The socket stream carries every chat, so answers are filtered by chatId.
        app.socket.events.collect { ev ->
            if (ev is SocketEvent.BotAnswer && ev.answer.chatId == chatId) state.onAnswer(ev.answer)
        }
    }
    return state
}

/**
 * The live keyboard for the input area: the latest bot message with markup
 * decides; otherwise the chat's bot info keyboard, if it has rows.
 */
fun botKeyboardOf(messages: List<Message>, botId: String?, info: ChatBotInfo?): Pair<String, BotKeyboard>? {
    for (m in messages.asReversed()) {
        // Messages are scanned newest first, so when botId is null any sender's markup counts, and
        // a newer RemoveKeyboard hides older keyboards and the chat-info fallback alike.
        if (botId != null && m.senderId != botId) continue
        val markup = m.markup ?: continue
        when (val parsed = parseBotMarkup(markup)) {
            is BotMarkup.Keyboard -> return m.id to parsed.keyboard
            BotMarkup.RemoveKeyboard -> return null
            else -> {}
        }
    }
    info?.keyboard?.let {
        // A keyboard with no rows counts as no keyboard.
        if (it.rows.isEmpty()) return null
        // A keyboard with no messageId is keyed as "chat".
        return (it.messageId ?: "chat") to it
    }
    return null
}

/** The pending force-reply in the newest bot message, if any. */
fun botForceReplyOf(messages: List<Message>, botId: String?, info: ChatBotInfo?): Pair<Message, String?>? {
    // Only the newest bot message is checked, so an older force-reply lapses as soon as the bot
    // sends anything else.
    val last = messages.lastOrNull { botId == null || it.senderId == botId } ?: return null
    return when (val parsed = parseBotMarkup(last.markup)) {
        is BotMarkup.ForceReply -> last to parsed.placeholder
        else -> {
            // The chat-info force-reply applies only when it points at that same newest message.
            val fallback = info?.forceReply?.takeIf { it.messageId == last.id }
                ?: return null
            last to fallback.placeholder
        }
    }
}

/** App-bar status for the bot chat: badge below the threshold, else monthly users. */
@Composable
fun botHeaderStatus(bot: BotChatState?, peer: UserPresence?, enabled: Boolean): String? = when {
    bot != null -> {
        val profile = bot.profile
        // A missing profile counts as 0 users, so it shows the badge; 49 users shows the badge, 50
        // shows the count.
        if ((profile?.monthlyUsers ?: 0) < MONTHLY_USERS_SHOWN) stringResource(R.string.bot_badge)
        else {
            val count = profile?.monthlyUsers ?: 0
            // The count is grouped for the locale (1234 becomes "1,234" in US English), while the
            // raw count picks the plural form.
            val formatted = NumberFormat.getIntegerInstance().format(count)
            stringResource(
                R.string.bot_status_line,
                pluralStringResource(R.plurals.bot_monthly_users, count, formatted)
            )
        }
    }
    // Service accounts get a label only while Bots System is enabled.
    enabled && peer?.accountKind == "service" -> stringResource(R.string.bot_service)
    else -> null
}
