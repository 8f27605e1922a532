/*
 * Holds a chat's member, message and writer counts and its top posts; every field has a default,
 * so serialized data missing any of them still decodes.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatStats(
    val members: Int = 0,
    val joinedThisWeek: Int = 0,
    val messages: Int = 0,
    val messagesThisWeek: Int = 0,
    val writersThisMonth: Int = 0,
    val topPosts: List<TopPost> = emptyList()
) {
    /**
     * Only id is required when decoding; the other fields fall back to defaults.
     */
    @Serializable
    data class TopPost(
        val id: String,
        val preview: String = "",
        val type: String = "text",
        val createdAt: String? = null,
        val views: Int = 0,
        val comments: Int = 0
    )
}
