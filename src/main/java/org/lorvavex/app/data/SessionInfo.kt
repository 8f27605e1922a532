/*
 * Holds one login session's details for kotlinx serialization, with timestamps kept as plain
 * strings.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; every other field has a default, so decoding can omit them.
 */
@Serializable
data class SessionInfo(
    val id: String,
    val device: String? = null, val platform: String? = null,
    val appVersion: String? = null,
    val city: String? = null, val country: String? = null,
    val createdAt: String? = null, val lastActiveAt: String? = null,
    val expiresAt: String? = null, val current: Boolean = false,
    val phoneLogin: Boolean = false, val limitedUntil: String? = null,
)
