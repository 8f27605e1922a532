package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * One entry of the bot's log. `action` and `label` default to empty strings; the remaining
 * fields are optional.
 */
@Serializable
data class BotLogEntry(
    val action: String = "",
    val label: String = "",
    val detail: String? = null,
    val via: String? = null,
    val city: String? = null,
    val at: String? = null,
)
