/*
 * Holds one story's content, media, audience and reaction data as a kotlinx-serializable record;
 * only id lacks a default, so input that omits the other fields still decodes, with defaults or
 * nulls filled in.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Story(
    val id: String,
    val type: String = "text",
    val mediaUrl: String? = null,
    val content: String? = null,
    val bgColor: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val viewCount: Int = 0,
    val viewed: Boolean = false,
    val mediaDuration: Double? = null,
    val allowScreenshots: Boolean? = null,
    val keepOnProfile: Boolean? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val myReaction: String? = null,
    val audience: String? = null,
    val allowedCount: Int? = null,
    val excludedCount: Int? = null,
    val reactionCount: Int? = null,
) {
    /**
     * A null allowScreenshots counts as allowed, so only an explicit false blocks screenshots.
     */
    val screenshotsAllowed: Boolean get() = allowScreenshots ?: true
}
