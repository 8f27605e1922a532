/*
 * Holds a refusal decoded by kotlinx.serialization; each field defaults to null when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRefusal(
    val error: String? = null,
    val code: String? = null,
    val attemptsLeft: Int? = null,
    val retryAfter: Int? = null,
    val limitedUntil: String? = null,
)
