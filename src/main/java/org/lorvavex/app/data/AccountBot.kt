/*
 * Bot settings for an account, serialized with kotlinx.serialization.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults, such as type "standard".
 */
@Serializable
data class AccountBot(
        val type: String = "standard",
        val canCall: Boolean = false,
        val canVideo: Boolean = false,
        val mainApp: BotMainApp? = null
)
