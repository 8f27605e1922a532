package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A decoded call payload: its kind, outcome and duration.
 */
@Serializable
internal data class CallContentDTO(
    val kind: String? = null,
    val outcome: String? = null,
    val duration: Int = 0,
)
