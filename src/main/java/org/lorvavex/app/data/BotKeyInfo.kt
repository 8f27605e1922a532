package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Metadata of a bot API key. Only the last four characters of the key are held.
 */
@Serializable
data class BotKeyInfo(
    val last4: String = "",
    val createdAt: String? = null,
    val lastUsedAt: String? = null,
    val lastUsedCity: String? = null,
)
