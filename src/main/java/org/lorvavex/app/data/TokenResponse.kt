/*
 * Wraps one required token string in a kotlinx-serializable class.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * With no default for token, decoding input that lacks it fails.
 */
@Serializable
data class TokenResponse(val token: String)
