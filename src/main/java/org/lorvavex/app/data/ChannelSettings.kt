package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Настройки канала. */
@Serializable
data class ChannelSettings(
    val chatId: String = "",
    val isOwner: Boolean = false,
    val publicName: String? = null,
    val publicUrl: String? = null,
    val about: String? = null,
    val hidden: Boolean = false,
    val canChangeType: Boolean = false,
    val goPublicBlock: CodedRefusal? = null,
    val renamesLeft: Int = 3,
    val nextRenameAt: String? = null,
    val mainInvite: MainInviteInfo? = null,
    val names: Boolean = false,
    val joinByRequest: Boolean = false,
    val protectContent: Boolean = false,
    val pendingRequests: Int = 0,
    val canChangeAccess: Boolean = false,
)
