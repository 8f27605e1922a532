/*
 * Serializable call entry tied to one chat; every field except the two ids is optional.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode payloads that omit those fields.
 */
@Serializable
data class CallRecord(
    val id: String,
    val chatId: String,
    val createdAt: String? = null,
    val senderId: String? = null,
    val content: String? = null,
    val peer: UserPresence? = null,
)
