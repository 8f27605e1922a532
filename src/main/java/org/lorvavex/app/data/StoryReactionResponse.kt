/*
 * Serializable response holding an optional reaction string, which decodes to null when the field
 * is absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoryReactionResponse(
    val reaction: String? = null,
)
