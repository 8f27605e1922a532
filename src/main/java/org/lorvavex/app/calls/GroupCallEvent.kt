/*
 * Models each group-call signaling message as one case of a sealed interface, so a `when` over
 * GroupCallEvent can be checked exhaustively and each case carries only the fields it needs.
 */
package org.lorvavex.app.calls

/** Group-call signaling events. */
sealed interface GroupCallEvent {
    /**
     * Active lists participants as plain id strings, while Participants and UserJoined carry
     * GroupParticipant values instead.
     */
    data class Active(val chatId: String, val participants: List<String>) : GroupCallEvent
    data class Participants(val chatId: String, val participants: List<GroupParticipant>) : GroupCallEvent
    data class UserJoined(val chatId: String, val user: GroupParticipant) : GroupCallEvent
    data class UserLeft(val chatId: String, val userId: String) : GroupCallEvent
    data class Full(val chatId: String, val video: Boolean) : GroupCallEvent
    /**
     * NoAccess is one shared instance with no chat id, so it does not say which chat was refused.
     */
    data object NoAccess : GroupCallEvent
    data class Offer(val chatId: String, val from: String, val offer: String) : GroupCallEvent
    data class Answer(val chatId: String, val from: String, val answer: String) : GroupCallEvent
    data class Candidate(val chatId: String, val from: String, val candidate: String) : GroupCallEvent
    data class Renegotiate(val chatId: String, val from: String, val offer: String) : GroupCallEvent
    data class RenegotiateAnswer(val chatId: String, val from: String, val answer: String) : GroupCallEvent
    data class Screen(val chatId: String, val from: String, val on: Boolean) : GroupCallEvent
    data class VideoState(val chatId: String, val from: String, val paused: Boolean) : GroupCallEvent
    data class Quality(val chatId: String, val from: String, val maxHeight: Int) : GroupCallEvent
}
