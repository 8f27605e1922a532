package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Refusal body carrying a machine code and an error message. */
@Serializable
data class CodedRefusal(
    val code: String = "",
    val error: String = "",
)
