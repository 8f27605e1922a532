package org.lorvavex.app.data

/**
 * One field-level error: the field, an error code, and an optional host and limit.
 */
data class BotAppFieldError(
    val field: String,
    val code: String,
    val host: String? = null,
    val limit: Int? = null,
)
