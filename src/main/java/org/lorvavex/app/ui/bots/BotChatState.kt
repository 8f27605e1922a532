/*
 * Holds the Compose-observable state for a chat with a bot and turns user actions on bot messages
 * into mini-app launches, URL confirmations, clipboard copies or server callbacks. Callback
 * presses are tracked in pending until onAnswer or a timeout clears them. Start with a parameter
 * and restart share the busy flag, so only one of them runs at a time. Both record local started
 * and stopped flags. load fills profile and commands, falling back to the commands cache.
 */
package org.lorvavex.app.ui.bots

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
import org.lorvavex.app.data.BotCommand
import org.lorvavex.app.data.BotCommandsCache
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.BotStartLinks
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChatBotInfo
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.MiniAppKeyboardCell
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.MiniAppMenuButton
import org.lorvavex.app.data.botButtonUrlHost
import org.lorvavex.app.data.botPress
import org.lorvavex.app.data.botProfile
import org.lorvavex.app.data.startBot

class BotChatState(
    private val app: AppContainer,
    private val scope: CoroutineScope,
    private val context: Context,
    private val botId: String?,
) {
    var profile by mutableStateOf<BotProfile?>(null)
    var commands by mutableStateOf<List<BotCommand>>(emptyList())

    // Keys of in-flight button presses, formatted as "messageId|buttonId".
    var pending by mutableStateOf(setOf<String>())
        private set
    var toast by mutableStateOf<BotCallbackAnswer?>(null)
    var alert by mutableStateOf<BotCallbackAnswer?>(null)
    var confirmUrl by mutableStateOf<String?>(null)
    var askRestart by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    /**
     * Both stay null until start, startWithParam or restart assigns them.
     */
    var startedLocal by mutableStateOf<Boolean?>(null)
    var stoppedLocal by mutableStateOf<Boolean?>(null)
    var busy by mutableStateOf(false)
    var panelOpen by mutableStateOf(true)
    var hiddenKeyboard by mutableStateOf<String?>(null)

    /**
     * Example: pending {"m1|b2", "m10|b3"} gives {"b2"} for "m1". The trailing "|" in the prefix
     * keeps "m10" from matching.
     */
    fun pendingFor(messageId: String): Set<String> = buildSet {
        val prefix = "$messageId|"
        pending.forEach { key ->
            if (key.startsWith(prefix)) add(key.removePrefix(prefix))
        }
    }

    fun press(message: Message, button: BotButton, note: (String) -> Unit) {
        val miniApp = button.app
        // With mini-app support off, a button carrying an app falls through to the kind dispatch
        // below.
        if (miniApp != null && BotsSupport.miniapps.value) {
            app.miniApps.open(
                MiniAppLaunchRequest(
                    source = "inline",
                    appId = miniApp.id,
                    chatId = message.chatId,
                    messageId = message.id,
                    buttonId = button.id,
                    hint = miniApp,
                ),
            )
            return
        }
        when (button.kind) {
            "callback" -> callback(message, button, note)
            "url" -> if (botButtonUrlHost(button.url) != null) {
                confirmUrl = button.url
            }
            "copy" -> {
                copyBotText(context, button.copy.orEmpty())
                note(context.getString(R.string.bot_copied))
            }
        }
    }

    private fun callback(message: Message, button: BotButton, note: (String) -> Unit) {
        val key = "${message.id}|${button.id}"
        // Repeated taps on the same button while its press is in flight are dropped.
        if (key in pending) return
        pending = pending + key
        scope.launch {
            // The socket is tried first, and a null result falls back to HTTP; an HTTP exception
            // also becomes null.
            val ack = app.socket.botPress(message.id, button.id)
                ?: runCatching { app.api.botPress(message.id, button.id) }.getOrNull()
            if (ack == null || !ack.ok) {
                pending = pending - key
                // "stopped" raises the restart prompt. Error codes not listed here clear the
                // spinner silently.
                when (ack?.error) {
                    "stopped" -> askRestart = true
                    "too_many" -> Unit
                    "bot_off" -> note(context.getString(R.string.bot_off))
                    "stale" -> note(context.getString(R.string.bot_buttons_changed))
                    "not_found" -> Unit
                    null -> note(context.getString(R.string.bot_failed))
                }
                return@launch
            }
            // On success the key stays pending for up to 15 seconds so the button keeps spinning;
            // onAnswer usually removes it sooner, and removing an absent key is harmless.
            delay(PRESS_SPIN_MS)
            pending = pending - key
        }
    }

    fun openMenuApp(chatId: String, menu: MiniAppMenuButton) {
        app.miniApps.open(
            MiniAppLaunchRequest(
                source = "menu",
                appId = menu.app.id,
                chatId = chatId,
                hint = menu.app,
            ),
        )
    }

    fun openKeyboardApp(chatId: String, cell: MiniAppKeyboardCell) {
        app.miniApps.open(
            MiniAppLaunchRequest(
                source = "keyboard",
                appId = cell.app.id,
                chatId = chatId,
                row = cell.row,
                col = cell.col,
                hint = cell.app,
            ),
        )
    }

    fun onAnswer(answer: BotCallbackAnswer) {
        // The pending key is cleared even when there is no text to show.
        pending = pending - "${answer.messageId}|${answer.buttonId}"
        val text = answer.text?.takeIf(String::isNotBlank) ?: return
        // When the answer carries no bot name, the loaded profile's display name fills it in.
        val named = answer.copy(botName = answer.botName ?: profile?.displayName, text = text)
        if (answer.alert) alert = named else toast = named
    }

    /**
     * This has no busy guard and just sends "/start" as a chat message.
     */
    fun start(send: (String) -> Unit) {
        send(START)
        startedLocal = true
    }

    fun startWithParam(chatId: String, param: String, send: (String) -> Unit, note: (String) -> Unit) {
        val id = botId ?: return
        if (busy) return
        busy = true
        scope.launch {
            runCatching { app.api.startBot(id, param) }.onSuccess { result ->
                BotStartLinks.clear(chatId)
                // If startBot returns null, "/start" is sent as a message; otherwise the flags are
                // set directly. The stored start link is cleared on any success.
                if (result == null) start(send) else {
                    startedLocal = true
                    stoppedLocal = false
                }
            }.onFailure { error ->
                val code = (error as? BotManageException)?.code
                // On failure, the start link is dropped only for an invalid parameter, so other
                // failures can be retried with it.
                if (code == "param_invalid") BotStartLinks.clear(chatId)
                note(context.getString(if (code == "bot_off") R.string.bot_frozen else R.string.bot_failed))
            }
            // Runs after either outcome, releasing the guard for the next start or restart.
            busy = false
        }
    }

    fun restart(send: (String) -> Unit, onUnblocked: () -> Unit, note: (String) -> Unit) {
        val id = botId ?: return
        if (busy) return
        busy = true
        scope.launch {
            // The bot is unblocked before "/start" is sent, and onUnblocked runs between those two
            // steps.
            runCatching { app.api.unblock(id) }.onSuccess {
                stoppedLocal = false
                onUnblocked()
                start(send)
            }.onFailure { note(context.getString(R.string.bot_failed)) }
            busy = false
        }
    }

    internal suspend fun load(info: ChatBotInfo?) {
        val id = botId ?: return
        // A failed profile fetch leaves profile unchanged. Commands come from the cache only when
        // info reports that the bot has commands.
        val loaded = runCatching { app.api.botProfile(id) }.getOrNull()
        if (loaded != null) {
            profile = loaded
            commands = loaded.commands
            // The cache is refreshed under the fetched version so a later fallback can serve these
            // commands.
            BotCommandsCache.put(id, loaded.commandsVersion, loaded.commands)
        } else if (info?.hasCommands == true) {
            commands = BotCommandsCache.load(app.api, id, info.commandsVersion)
        }
    }

    companion object {
        /**
         * 15,000 ms, which is 15 seconds.
         */
        const val PRESS_SPIN_MS = 15_000L
        const val START = "/start"
    }
}
