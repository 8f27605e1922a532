package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Тело отказа mini app: код, текст, карточка приложения (для согласия) и пауза в секундах. */
@Serializable
data class MiniAppRefusalBody(
    val code: String? = null,
    val error: String? = null,
    val app: MiniAppCard? = null,
    val retryAfter: Int? = null,
)
