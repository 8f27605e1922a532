/*
 * Serializable count of pending join requests and a join-by-request flag, defaulting to zero and
 * false.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequestsInfo(val pending: Int = 0, val joinByRequest: Boolean = false)
