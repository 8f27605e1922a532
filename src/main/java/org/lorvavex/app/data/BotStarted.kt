package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// Result of starting a bot.
@Serializable
data class BotStarted(
    val ok: Boolean = false,
    val chatId: String? = null,
)
