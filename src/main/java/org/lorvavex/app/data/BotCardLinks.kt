/*
 * Holds optional bot link strings and a list of BotAppLink entries.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class BotCardLinks(
    val bot: String? = null,
    val start: String? = null,
    val profile: String? = null,
    val startgroup: String? = null,
    val startchannel: String? = null,
    val apps: List<BotAppLink> = emptyList()
)
