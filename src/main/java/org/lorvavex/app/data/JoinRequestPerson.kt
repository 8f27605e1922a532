/*
 * Serializable requester profile; only id is required, missing names default to empty.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestPerson(
    val id: String,
    val displayName: String = "",
    val username: String = "",
    val avatar: String? = null,
)
