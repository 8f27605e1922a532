package org.lorvavex.app.data

/**
 * Sender info attached to a message. `accountKind` is serialized as `kind`.
 */
@kotlinx.serialization.Serializable
data class MessageSender(
    val id: String,
    val username: String? = null,
    val displayName: String = "",
    val avatar: String? = null,
    val nameColor: Int? = null,
    val isVerified: Boolean = false,
    @kotlinx.serialization.SerialName("kind")
    val accountKind: String? = null
)
