/*
 * Partial update: a null field means untouched, while a Change wraps the new value, which for
 * expiresAt and maxUses may itself be null.
 */
package org.lorvavex.app.data

import java.time.Instant

data class InviteLinkPatch(
    val name: Change<String>? = null,
    val expiresAt: Change<Instant?>? = null,
    val maxUses: Change<Int?>? = null,
    val createsJoinRequest: Change<Boolean>? = null,
) {
    val isEmpty: Boolean
        get() = name == null && expiresAt == null && maxUses == null && createsJoinRequest == null

    data class Change<T>(val value: T)
}
