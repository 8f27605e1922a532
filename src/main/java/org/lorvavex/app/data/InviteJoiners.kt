/*
 * Serializable list of invite joiners with a more flag and total; absent fields default to empty,
 * false, zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteJoiners(
    val joiners: List<InviteJoiner> = emptyList(),
    val hasMore: Boolean = false,
    val total: Int = 0,
)
