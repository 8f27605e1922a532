package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// One failed row from a batch action: the row's index and its error code.
@Serializable
data class BotRowError(
    val index: Int = -1,
    val code: String = "",
)
