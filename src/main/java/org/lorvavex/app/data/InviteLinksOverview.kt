/*
 * Groups one chat's invite-link state into a single serializable value: its primary, own, other
 * admins' and revoked links, plus limits and join-request info.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional and decoding
 * still succeeds when fields are missing.
 */
@Serializable
data class InviteLinksOverview(
    val chatId: String = "",
    val kind: String = "channel",
    val isOwner: Boolean = false,
    val hidden: Boolean = false,
    val publicUrl: String? = null,
    val primary: InviteLink? = null,
    val mine: List<InviteLink> = emptyList(),
    val others: List<OtherAdmin> = emptyList(),
    val revoked: List<InviteLink> = emptyList(),
    val limits: InviteLimits = InviteLimits(),
    val requests: InviteRequestsInfo? = null,
)
