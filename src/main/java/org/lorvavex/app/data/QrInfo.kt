package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Preview metadata about the device that generated the QR code.
 * All fields are optional.
 */
@Serializable
data class QrInfo(
    val device: String? = null,
    val platform: String? = null,
    val appVersion: String? = null,
    /** Seconds until expiry. */
    val expiresIn: Int = 0,
)
