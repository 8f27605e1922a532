package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An account, optionally carrying [bot] details.
 * [accountKind] is serialized as `kind`.
 */
@Serializable
data class User(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String? = null,
    val bio: String? = null,
    val birthday: String? = null,
    val birthdayVisibility: String? = null,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val createdAt: String? = null,
    val hideStoryViews: Boolean? = null,
    val hideLastSeen: Boolean? = null,
    val phone: String? = null,
    val phoneVerifiedAt: String? = null,
    val hasPassword: Boolean? = null,
    val avatarVideo: String? = null,
    val isVerified: Boolean? = null,
    val nameColor: Int? = null,
    val hidePushText: Boolean? = null,
    val totpEnabled: Boolean? = null,
    val quietFromStrangers: Boolean? = null,
    val publicAvatar: String? = null,
    val deleteIfAwayDays: Int? = null,
    @SerialName("kind") val accountKind: String? = null,
    val bot: AccountBot? = null
)
