package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Keyboard attached to a bot message. `apps` keeps the raw mini-app button cells
 * as JSON so nothing is lost when decoding.
 */
@Serializable
data class BotKeyboard(
    val messageId: String? = null,
    val rows: List<List<String>> = emptyList(),
    val resize: Boolean = false,
    val oneTime: Boolean = false,
    val persistent: Boolean = false,
    val placeholder: String? = null,
    val apps: JsonElement? = null
) {
    /** Mini-app cells parsed from [apps]. */
    fun miniAppCells(): List<MiniAppKeyboardCell> =
        parseMiniAppCells(apps)
}
