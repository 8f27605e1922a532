package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Chats settings. Unset fields stay null; recent emoji default to an empty list.
 */
@Serializable
data class ChatsSettingsDTO(
    val quickReaction: String? = null,
    val bigEmoji: Boolean? = null,
    val recentFirst: Boolean? = null,
    val stickerSuggestions: Boolean? = null,
    val recentEmoji: List<String> = emptyList()
)
