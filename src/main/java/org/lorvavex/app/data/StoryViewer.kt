package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** A user who viewed a story. */
@Serializable
data class StoryViewer(
    val userId: String,
    val username: String = "",
    val displayName: String = "",
    val avatar: String? = null,
    val viewedAt: String? = null,
    val reaction: String? = null,
    val reactedAt: String? = null,
)
