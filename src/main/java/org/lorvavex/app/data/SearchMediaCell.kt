package org.lorvavex.app.data

/**
 * One media cell in search results, with the source message ([messageId]/[chatId]) and the
 * position ([index]) of [item] within it.
 */
data class SearchMediaCell(
    val messageId: String,
    val chatId: String,
    val index: Int,
    val item: MediaItem,
)
