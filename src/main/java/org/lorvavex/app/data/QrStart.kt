package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Identifier and secret of a QR connect session.
 */
@Serializable
data class QrStart(
    val id: String,
    val secret: String,
    /** Seconds until expiry. Defaults to 120. */
    val expiresIn: Int = 120,
)
