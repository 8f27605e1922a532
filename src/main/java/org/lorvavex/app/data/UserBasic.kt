package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, username and displayName are required; other fields absent from input decode to their
 * defaults.
 */
@Serializable
data class UserBasic(
    val id: String, val username: String, val displayName: String,
    val avatar: String? = null, val isVerified: Boolean = false,
    /** Вид аккаунта; в сериализованном виде — поле "kind". */
    @SerialName("kind") val accountKind: String? = null,
    /** Данные бота, если они есть. */
    val bot: AccountBot? = null,
)
