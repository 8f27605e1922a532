/*
 * Serializable record of one person who joined through an invite; join time may be absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteJoiner(
    val id: String,
    val joinedAt: String? = null,
    val user: InviteLinkPerson,
)
