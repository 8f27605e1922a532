/*
 * Groups a capability list and optional name, limit, invite, join-request, sticker and reaction
 * sections into one serializable configuration record.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key gives an empty caps list or a
 * null section rather than failing.
 */
@Serializable
data class PublicConfig(
    val caps: List<String> = emptyList(),
    val names: PublicNamesConfig? = null,
    val about: LimitConfig? = null,
    val title: LimitConfig? = null,
    val invites: InvitesConfig? = null,
    val joinRequests: JoinRequestsConfig? = null,
    val stickers: StickersConfig? = null,
    val reactions: ReactionsConfig? = null,
    val channelReactions: ChannelReactionsConfig? = null,
)
