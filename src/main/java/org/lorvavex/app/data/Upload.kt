package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Wire shape for an uploaded file. Only [url] is required; the other fields
 * may be missing when decoding.
 */
@Serializable
data class Upload(
    val url: String,
    val filename: String? = null,
    val size: Long? = null,
    val mimetype: String? = null,
)
