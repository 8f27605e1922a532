package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** The preview attached to a message that is a reply. */
@Serializable
data class ReplyPreview(
    val id: String,
    val content: String? = null,
    val quote: String? = null,
    val sender: MessageSender? = null,
)
