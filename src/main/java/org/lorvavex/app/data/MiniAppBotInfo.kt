package org.lorvavex.app.data

/** Summary of the bot behind a mini app. */
@kotlinx.serialization.Serializable
data class MiniAppBotInfo(
    val id: String = "",
    val username: String = "",
    val name: String = "",
    val avatar: String? = null
)
