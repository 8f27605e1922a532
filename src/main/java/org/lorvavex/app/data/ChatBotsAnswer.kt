/*
 * Serializable answer listing a chat's bots; any field missing from the input decodes to its
 * default, such as limit 10.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatBotsAnswer(
    val chatId: String = "",
    val kind: String = "group",
    val canManage: Boolean = false,
    val limit: Int = 10,
    val bots: List<ChatBotEntry> = emptyList(),
)
