package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Ответ на нажатие кнопки бота: принято ли ([ok]), код отказа и, если есть, ответ бота. */
@Serializable
data class BotPressAnswer(
    val ok: Boolean = false,
    val error: String? = null,
    val text: String? = null,
    val alert: Boolean = false,
)
