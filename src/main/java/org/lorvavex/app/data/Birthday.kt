/*
 * Serializable birthday record; decoding needs id, username and displayName, while absent inDays
 * becomes zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Birthday(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String? = null,
    val birthday: String? = null,
    val inDays: Int = 0,
    val turns: Int? = null,
)
