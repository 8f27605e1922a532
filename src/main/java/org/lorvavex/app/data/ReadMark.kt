package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * userId has no default, so input without it fails to decode.
 */
@Serializable
data class ReadMark(
    val userId: String
)
