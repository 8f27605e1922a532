package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Вариант опроса: голоса, мой ли голос здесь и (в открытом опросе) кто голосовал. */
@Serializable
data class PollOption(
    val id: String,
    val text: String,
    val count: Int = 0,
    val mine: Boolean = false,
    val voters: List<String> = emptyList(),
)
