/*
 * Serializable message location with required latitude and longitude, plus accuracy, title,
 * address, liveUntil and stoppedAt, each null by default.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val title: String? = null,
    val address: String? = null,
    val liveUntil: String? = null,
    val stoppedAt: String? = null,
)
