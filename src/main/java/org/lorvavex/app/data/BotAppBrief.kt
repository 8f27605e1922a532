package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Compact, serializable preview of a bot mini app.
 */
@Serializable
data class BotAppBrief(
    val id: String = "",
    val shortName: String = "",
    val name: String = "",
    /** Defaults to "active". */
    val status: String = "active",
    val verified: Boolean = false,
    val icon: String? = null,
    val domain: String = "",
    /** Defaults to "compact". */
    val launchMode: String = "compact",
    val previews: Int = 0,
)
