/*
 * Holds a new invite link's values; name, expiry and use limit may be null.
 */
package org.lorvavex.app.data

import java.time.Instant

data class InviteLinkDraft(
    val name: String?,
    val expiresAt: Instant?,
    val maxUses: Int?,
    val createsJoinRequest: Boolean = false,
)
