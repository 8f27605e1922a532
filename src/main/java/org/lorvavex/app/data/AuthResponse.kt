/*
 * Serializable auth reply; every field has a default, so absent keys decode as null or false.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: User? = null,
    val needsTwoFactor: Boolean = false,
    val ticket: String? = null,
)
