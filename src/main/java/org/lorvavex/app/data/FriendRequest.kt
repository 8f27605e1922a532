/*
 * Serializable friend request: only id is required; status defaults to "pending", the other fields
 * to null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val id: String,
    val status: String = "pending",
    val createdAt: String? = null,
    val user: UserPresence? = null,
    val friend: UserPresence? = null,
)
