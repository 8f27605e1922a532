/*
 * Decoded close-friends list; a missing field decodes as an empty list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CloseFriendsResponse(
    val closeFriends: List<String> = emptyList(),
)
