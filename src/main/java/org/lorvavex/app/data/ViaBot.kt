package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A "via bot" relation: the bot a message was sent through.
 */
@Serializable
data class ViaBot(
    val id: String,
    val username: String? = null,
    val name: String? = null
)
