/*
 * Holds an outgoing chat item where only clientId, chatId and type are required.
 */
package org.lorvavex.app.data

import java.time.Instant

/**
 * createdAt defaults to the ISO-8601 text of Instant.now(), evaluated each time an instance is
 * built.
 */
data class Outgoing(
    val clientId: String,
    val chatId: String,
    val type: String,
    val content: String? = null,
    val replyToId: String? = null,
    val quote: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val createdAt: String = Instant.now().toString(),
    val threadParentId: String? = null,
)
