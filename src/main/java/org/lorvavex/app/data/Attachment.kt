package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Уже залитый файл исходящего сообщения, как он уходит в `send_message.media[]`. */
@Serializable
data class Attachment(
    val url: String,
    val type: String,
    val filename: String? = null,
    val size: Long? = null,
    val duration: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null,
)
