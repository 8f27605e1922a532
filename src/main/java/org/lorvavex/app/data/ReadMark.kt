package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * userId has no default, so input without it fails to decode.
 */
@Serializable
data class ReadMark(
    val userId: String
)

/**
 * This message with [userId] among its readers. A reader who already has a mark is left as is, so repeated
 * read events never add duplicate marks.
 */
fun Message.withReader(userId: String): Message =
    if (readBy.any { it.userId == userId }) this else copy(readBy = readBy + ReadMark(userId))
