/*
 * Serializable count holder; a missing members field decodes as 0.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatCounts(
    val members: Int = 0,
)
