/*
 * Serializable pair of a required primary invite link and an optional previous link, which
 * defaults to null when omitted.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PrimaryReset(val primary: InviteLink, val previous: InviteLink? = null)
