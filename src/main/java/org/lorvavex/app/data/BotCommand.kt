package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** A bot command and its description. */
@Serializable
data class BotCommand(
    val command: String,
    val description: String = "",
)
