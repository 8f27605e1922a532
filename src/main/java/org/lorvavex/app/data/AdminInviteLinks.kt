package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Ссылки-приглашения администратора: основная, действующие и отозванные. */
@Serializable
data class AdminInviteLinks(
    val admin: InviteLinkPerson? = null,
    val primary: InviteLink? = null,
    val links: List<InviteLink> = emptyList(),
    val revoked: List<InviteLink> = emptyList(),
)
