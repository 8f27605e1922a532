/*
 * Serializable record of an issued token; its defaults let absent fields still decode.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotTokenIssued(
    val token: String = "",
    val last4: String = "",
    val createdAt: String? = null
)
