/*
 * Serializable grouping of one user's stories, with a flag for whether any are unviewed.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoryGroup(
    val user: UserBasic,
    val stories: List<Story> = emptyList(),
    val hasUnviewed: Boolean = false,
)
