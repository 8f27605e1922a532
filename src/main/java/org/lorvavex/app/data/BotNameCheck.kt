package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Результат проверки имени бота. */
@Serializable
data class BotNameCheck(
    val ok: Boolean = false,
    val username: String? = null,
    val reason: String? = null,
    val nameError: String? = null,
    val suggestions: List<String> = emptyList(),
)
