/*
 * Holds phone-number state as a serializable value; each field has a default, so a missing key
 * decodes to that default.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyPhone(
    val phone: String? = null,
    val masked: String? = null,
    val verified: Boolean = false,
    val verifiedAt: String? = null,
    val hasPassword: Boolean = true,
    val sms: Boolean = true,
    val canUnlink: Boolean = true,
)
