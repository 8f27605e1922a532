/*
 * Carries a list of BotLogEntry values as one serializable answer.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * When the entries field is absent, decoding gives an empty list.
 */
@Serializable
data class BotLogAnswer(
    val entries: List<BotLogEntry> = emptyList()
)
