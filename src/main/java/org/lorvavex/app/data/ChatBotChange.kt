/*
 * Serializable holder for one optional bot entry and a list of entries, both empty by default.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatBotChange(
    val bot: ChatBotEntry? = null,
    val bots: List<ChatBotEntry> = emptyList()
)
