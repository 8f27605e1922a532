/*
 * Carries a bot's chat state as serializable data, keeping the menu button as raw JSON that is
 * parsed into a mini app menu only when asked.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When a field is missing from the decoded JSON, its default applies, so the bot reads as active
 * and started, not stopped, with no commands.
 */
@Serializable
data class ChatBotInfo(
    val id: String,
    val status: String = "active",
    val started: Boolean = true,
    val stopped: Boolean = false,
    val hasCommands: Boolean = false,
    val commandsVersion: Int = 0,
    val keyboard: BotKeyboard? = null,
    val forceReply: BotForceReply? = null,
    val menuButton: JsonElement? = null
) {
    /**
     * Parses menuButton afresh on every call, with nothing cached.
     */
    fun miniAppMenu(): MiniAppMenuButton? = parseMiniAppMenuButton(menuButton)
}
