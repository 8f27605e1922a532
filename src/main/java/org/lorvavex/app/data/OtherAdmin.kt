/*
 * Serializable holder for an InviteLinkPerson with a flag and two counts that default to zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtherAdmin(
    val admin: InviteLinkPerson,
    val hasPrimary: Boolean = false,
    val active: Int = 0,
    val total: Int = 0,
)
