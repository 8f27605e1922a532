package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Конфигурация реакций: набор допустимых реакций и лимиты.
 */
@Serializable
data class ChannelReactionsConfig(
    val set: List<String> = emptyList(),
    val maxKinds: Int = 11,
    val listMax: Int = 100,
)
