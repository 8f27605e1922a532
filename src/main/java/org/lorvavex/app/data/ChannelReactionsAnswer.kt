package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Политика реакций в конкретном канале.
 */
@Serializable
data class ChannelReactionsAnswer(
    val chatId: String = "",
    val reactionsEnabled: Boolean = true,
    val allowedReactions: List<String>? = null,
    val maxReactionKinds: Int = 11,
)
