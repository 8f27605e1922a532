/*
 * Serializable owner record whose id is required, while username and displayName may be null or
 * omitted.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PackOwner(
    val id: String,
    val username: String? = null,
    val displayName: String? = null,
)
