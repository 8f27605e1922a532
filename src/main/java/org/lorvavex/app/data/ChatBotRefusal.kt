package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Тело отказа для ботов в чатах: `{error,code,...}`. */
@Serializable
data class ChatBotRefusal(
    val error: String? = null,
    val code: String = "",
    val limit: Int? = null,
)
