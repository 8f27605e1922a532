/*
 * Describes a stored file by path, name, MIME type and label, with optional duration, dimensions
 * and poster path.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be missing from decoded input.
 */
@Serializable
data class StoredSource(
    val path: String,
    val filename: String,
    val mimeType: String,
    val type: String,
    val duration: Double? = null,
    val temporary: Boolean = false,
    val sendingLabel: String,
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val posterPath: String? = null
)
