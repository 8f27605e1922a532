package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Saved commands config + version field. */
@Serializable
data class BotCommandsSaved(
    val commands: List<BotCommand> = emptyList(),
    val commandsVersion: Int = 0,
)
