package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Владелец бота. */
@Serializable
data class BotOwner(
    val id: String,
    val username: String? = null,
    val displayName: String = "",
)
