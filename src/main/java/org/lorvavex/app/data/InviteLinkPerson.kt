/*
 * Serializable person record where only id is required; missing fields decode to their defaults.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteLinkPerson(
    val id: String,
    val displayName: String = "",
    val username: String = "",
    val avatar: String? = null,
    val isBot: Boolean = false,
)
