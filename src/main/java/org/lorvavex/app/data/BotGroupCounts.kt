/*
 * Serializable groups and channels counts, each zero when missing from decoded input.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotGroupCounts(
    val groups: Int = 0,
    val channels: Int = 0
)
