package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Конфиг multi-bot-платформы, приходит с эндпоинта /bots/config.
 * Все поля имеют значения по умолчанию.
 */
@Serializable
data class BotsConfig(
    val v: Int = 1,
    val nestId: String? = null,
    /** Набор возможностей платформы. */
    val caps: List<String> = emptyList(),
)
