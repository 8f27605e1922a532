/*
 * Decoded phone outcome: ok defaults to false, phone to null when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneResult(
    val ok: Boolean = false,
    val phone: String? = null,
)
