/*
 * Serializable reply pairing a bot's command list with its version; absent fields decode as
 * version 0 and an empty list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotCommandsAnswer(
    val commandsVersion: Int = 0,
    val commands: List<BotCommand> = emptyList(),
)
