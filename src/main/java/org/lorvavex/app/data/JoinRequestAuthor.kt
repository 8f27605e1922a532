/*
 * Serializable request author; only id lacks a default, so input must carry it.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestAuthor(
    val id: String,
    val displayName: String = "",
    val isBot: Boolean = false,
)
