package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A refusal returned by the server. Every field is optional:
 *  - [errors]  — per-row errors;
 *  - [host]    — the host the refusal concerns;
 *  - [limit]   — the server's limit, as a number.
 */
@Serializable
data class BotRefusal(
    val error: String? = null,
    val code: String? = null,
    val field: String? = null,
    val reason: String? = null,
    val suggestions: List<String> = emptyList(),
    val errors: List<BotRowError> = emptyList(),
    val host: String? = null,
    val limit: Int? = null,
)
