package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Ответ на удаление бота из чата: оставшиеся боты. */
@Serializable
data class ChatBotRemoved(
    val ok: Boolean = true,
    val bots: List<ChatBotEntry> = emptyList(),
)
