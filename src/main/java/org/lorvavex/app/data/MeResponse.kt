package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Current user response, with an optional `token`.
 */
@Serializable
data class MeResponse(val user: User, val token: String? = null)
