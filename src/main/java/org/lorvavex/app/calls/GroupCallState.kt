/*
 * Each variant after Idle carries the chat id and name, and Joining and Active also keep the video
 * flag.
 */
package org.lorvavex.app.calls

/** State of the group-call screen. */
sealed interface GroupCallState {
    data object Idle : GroupCallState

    data class Joining(
        val chatId: String,
        val chatName: String,
        val video: Boolean,
    ) : GroupCallState

    /**
     * Active holds the same fields as Joining, plus joinedAt.
     */
    data class Active(
        val chatId: String,
        val chatName: String,
        val video: Boolean,
        val joinedAt: Long,
    ) : GroupCallState

    data class Refused(
        val chatId: String,
        val chatName: String,
        val reason: Int,
    ) : GroupCallState
}
