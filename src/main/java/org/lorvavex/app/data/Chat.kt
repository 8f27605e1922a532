/*
 * Holds one chat as a serializable record, with members, messages, pinned messages and bots
 * nested, so a whole chat decodes from one JSON object.
 */
package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and type are required; absent keys take their defaults, so a payload without reaction
 * settings decodes with reactions on and maxReactionKinds 11, and JSON key _count fills counts.
 */
@Serializable
data class Chat(
    val id: String,
    val type: String,
    val name: String? = null,
    val avatar: String? = null,
    val createdAt: String? = null,
    val members: List<ChatMember> = emptyList(),
    val messages: List<Message> = emptyList(),
    val unreadCount: Int = 0,
    val pinnedMessages: List<PinnedMessage> = emptyList(),
    val autoDeleteSeconds: Int = 0,
    val postPolicy: String = "all",
    val isOfficial: Boolean = false,
    val isVerified: Boolean = false,
    @SerialName("_count") val counts: ChatCounts? = null,
    val subscriberCount: Int? = null,
    val bot: ChatBotInfo? = null,
    val bots: List<ChatBotEntry> = emptyList(),
    val publicName: String? = null,
    val about: String? = null,
    val joinByRequest: Boolean = false,
    val protectContent: Boolean = false,
    val reactionsEnabled: Boolean = true,
    val allowedReactions: List<String>? = null,
    val maxReactionKinds: Int = 11
)
