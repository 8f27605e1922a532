/*
 * Holds one user's profile and presence data as an immutable record that kotlinx.serialization can
 * encode and decode.
 */
package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input and take those defaults, and accountKind is
 * stored under the "kind" key.
 */
@Serializable
data class UserPresence(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String? = null,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val friendshipId: String? = null,
    val isVerified: Boolean = false,
    val nameColor: Int? = null,
    val presenceChecked: Boolean = false,
    @SerialName("kind") val accountKind: String? = null,
    val bot: AccountBot? = null
)
