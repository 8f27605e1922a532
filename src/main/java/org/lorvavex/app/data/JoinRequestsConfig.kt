/*
 * Serializable limits; any absent key falls back to 30 days, 24 hours or 50.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestsConfig(
    val pendingDays: Int = 30,
    val retryHours: Int = 24,
    val perUserPending: Int = 50,
)
