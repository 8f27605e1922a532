/*
 * Serializable answer in which every field has a default: absent strings and user decode as null,
 * and absent flags decode as false.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneVerifyAnswer(
    val token: String? = null,
    val user: User? = null,
    val needsTwoFactor: Boolean = false,
    val ticket: String? = null,
    val needsPassword: Boolean = false,
    val needsSignup: Boolean = false,
    val signupTicket: String? = null,
)
