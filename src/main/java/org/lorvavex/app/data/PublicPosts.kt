/*
 * Serializable page of messages with flags for further pages and content protection; absent fields
 * decode as empty or false.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicPosts(
    val posts: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val protectContent: Boolean = false
)
