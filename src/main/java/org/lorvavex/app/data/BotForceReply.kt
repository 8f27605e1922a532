/*
 * Serializable pair of optional messageId and placeholder strings, each null when absent from
 * input.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotForceReply(
    val messageId: String? = null,
    val placeholder: String? = null
)
