package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * One invite link.
 */
@Serializable
data class InviteLink(
    val id: String,
    val code: String,
    val url: String? = null,
    val name: String? = null,
    val isPrimary: Boolean = false,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val maxUses: Int? = null,
    val uses: Int = 0,
    val state: String = "active",
    val revokedAt: String? = null,
    val mine: Boolean = false,
    val createdBy: InviteLinkPerson? = null,
    val can: InviteLinkCan = InviteLinkCan(),
    val createsJoinRequest: Boolean = false,
    val pendingRequests: Int = 0,
) {
    /** The given URL when it isn't blank, otherwise one built from the code. */
    val link: String get() = url?.takeIf { it.isNotBlank() } ?: inviteUrl(code)

    /**
     * The raw state string parsed into an InviteState on every read. With kotlinx.serialization,
     * state falls back to "active" when the field is absent from the serialized input.
     */
    val kind: InviteState get() = InviteState.from(state)

    /** The trimmed name, or null when it is missing or blank. */
    val title: String? get() = name?.trim()?.takeIf { it.isNotEmpty() }
}
