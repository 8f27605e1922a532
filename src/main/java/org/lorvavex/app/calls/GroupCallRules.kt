package org.lorvavex.app.calls

/**
 * The group-call decisions, kept pure so they can be unit tested.
 */
object GroupCallRules {

    /**
     * Does an inbound signal belong to us? A device must never react to a signal it sent itself.
     */
    fun isFromSelf(from: String?, myId: String?): Boolean =
        !from.isNullOrEmpty() && !myId.isNullOrEmpty() && from == myId

    /**
     * Who we dial an OFFER to once we join: everyone already in the room with a user id, never ourselves.
     */
    fun offerTargets(participants: List<GroupParticipant>, myId: String?): List<GroupParticipant> =
        participants.filter { it.userId.isNotEmpty() && it.userId != myId }

    /** A group-call signal for [chatId] is acted on only while that room is the joined one. */
    fun acceptsSignal(chatId: String, currentChatId: String?, inCall: Boolean): Boolean =
        inCall && currentChatId != null && currentChatId == chatId

    /** String resource for a full room, by call kind. */
    fun fullReason(video: Boolean): Int =
        if (video) org.lorvavex.app.R.string.groupcall_full_video
        else org.lorvavex.app.R.string.groupcall_full_voice

    /**
     * Add a roster entry, or replace the one with the same userId.
     */
    fun withParticipant(current: List<GroupParticipant>, person: GroupParticipant): List<GroupParticipant> {
        // Matching is by userId only, so a replaced entry keeps its place in the roster instead of
        // moving to the end.
        val index = current.indexOfFirst { it.userId == person.userId }
        if (index < 0) return current + person
        // The replacement is made on a copy, so the caller's list stays unchanged.
        val updated = current.toMutableList()
        updated[index] = person
        return updated
    }

    /**
     * A presence snapshot for a room: drop the room when it is empty, otherwise replace its participants.
     */
    fun applyActive(
        current: Map<String, List<String>>,
        chatId: String,
        participants: List<String>,
    ): Map<String, List<String>> {
        // A copy is edited, so the caller's map stays unchanged. An empty snapshot removes the
        // room key instead of storing an empty list.
        val updated = current.toMutableMap()
        if (participants.isEmpty()) updated.remove(chatId) else updated[chatId] = participants
        return updated
    }

    /** A leave is sent only when we actually joined, and never without a room id. */
    fun shouldSendLeave(joined: Boolean, chatId: String?): Boolean = joined && !chatId.isNullOrEmpty()

    /**
     * Joining a room is refused while a group call or a personal call is live.
     */
    fun canJoin(inGroupCall: Boolean, personalBusy: Boolean): Boolean = !inGroupCall && !personalBusy

    /**
     * The socket is up again: rejoin is due only if it had dropped during the current call.
     */
    fun shouldRejoin(socketUp: Boolean, wasLost: Boolean, inCall: Boolean): Boolean =
        socketUp && wasLost && inCall
}
