package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Вложение сообщения (`media[]`): только [type] и [url] обязательны. */
@Serializable
data class MediaItem(
    val id: String = "",
    val type: String,
    val url: String,
    val filename: String? = null,
    val size: Long? = null,
    val duration: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null,
)
