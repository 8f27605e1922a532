package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Capability flags on an invite link. */
@Serializable
data class InviteLinkCan(
    val edit: Boolean = false,
    val revoke: Boolean = false,
    val reset: Boolean = false,
    val delete: Boolean = false,
    val joiners: Boolean = false,
)
