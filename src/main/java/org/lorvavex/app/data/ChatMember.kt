/*
 * Describes one user's membership in a chat as a serializable record, with per-member settings and
 * that user's presence.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, userId and user; any other missing field takes its default, such as
 * role "member".
 */
@Serializable
data class ChatMember(
    val id: String,
    val userId: String,
    val role: String = "member",
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val isArchived: Boolean = false,
    val clearedAt: String? = null,
    val mutedUntil: String? = null,
    val isAnonymous: Boolean = false,
    val theme: String? = null,
    val isOwner: Boolean = false,
    val user: UserPresence
)
