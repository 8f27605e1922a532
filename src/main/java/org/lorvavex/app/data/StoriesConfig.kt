/*
 * Defines an immutable, serializable stories settings record with default durations, audiences and
 * feature toggles.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key uses that default.
 */
@Serializable
data class StoriesConfig(
    val version: Int = 1,
    val durations: List<Int> = listOf(24),
    val audiences: List<String> = listOf("friends"),
    val reactions: Boolean = false,
    val profile: Boolean = false,
    val closeFriends: List<String> = emptyList()
)
