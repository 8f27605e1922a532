/*
 * Holds one serializable chat invite record: code, optional expiry, use limits, revocation and
 * join-request flag, plus its derived link.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** A chat invite. */
@Serializable
data class ChatInvite(
    val id: String,
    val code: String,
    val expiresAt: String? = null,
    val maxUses: Int? = null,
    val uses: Int = 0,
    val name: String? = null,
    val isPrimary: Boolean? = null,
    val revokedAt: String? = null,
    val createsJoinRequest: Boolean = false,
) {
    /**
     * Built from code by inviteUrl on each read; having no backing field, it is left out of
     * serialization.
     */
    val url: String get() = inviteUrl(code)
}
