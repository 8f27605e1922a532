package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Result of a join or membership check. */
@Serializable
data class JoinResult(
    val chatId: String,
    val joined: Boolean = false,
)
