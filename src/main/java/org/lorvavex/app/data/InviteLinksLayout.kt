package org.lorvavex.app.data

/**
 * Value holder for invite-link sections; equals and copy cover every field, and primaryRow may be
 * null.
 */
data class InviteLinksLayout(
    val main: MainLinkBlock,

    val primaryRow: InviteLink?,

    /** Можно ли создать ссылку. */
    val canCreate: Boolean,

    /** Ссылки, созданные мной. */
    val mine: List<InviteLink>,

    /** Ссылки других админов. */
    val others: List<OtherAdmin>,

    /** Отозванные ссылки. */
    val revoked: List<InviteLink>,

    val hiddenBanner: Boolean
)
