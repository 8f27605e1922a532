package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** [Attachment] неотправленного сообщения на диске; поля в том же порядке. */
@Serializable
data class StoredMedia(
    val url: String,
    val type: String,
    val filename: String? = null,
    val size: Long? = null,
    val duration: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null,
)
