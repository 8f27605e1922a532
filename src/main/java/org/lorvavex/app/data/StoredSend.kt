package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// A locally stored outgoing send.
@Serializable
data class StoredSend(
    val packet: String,
    val clientId: String,
    val chatId: String,
    val type: String,
    val content: String? = null,
    val replyToId: String? = null,
    val quote: String? = null,
    val createdAt: String,
    val media: List<StoredMedia> = emptyList(),
    val failed: Boolean = false,
    val reason: String? = null,
    val threadParentId: String? = null
)
