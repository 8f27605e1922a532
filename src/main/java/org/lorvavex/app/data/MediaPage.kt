package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Paginated list of messages. */
@Serializable
data class MediaPage(
    val items: List<Message> = emptyList(),
    val next: String? = null,
)
