/*
 * Records which user reacted with which emoji, serializable through kotlinx.serialization.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(val id: String, val emoji: String, val userId: String)
