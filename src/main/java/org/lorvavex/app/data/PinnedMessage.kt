package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * One pinned message — the full [Message] plus its id. Stored ordered
 * newest-pinned-first.
 */
@Serializable
data class PinnedMessage(
    val id: String,
    val message: Message,
)
