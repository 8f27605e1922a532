package org.lorvavex.app.calls

/**
 * Call signaling events.
 */
sealed interface CallEvent {
    /** The callee is being rung. */
    data class Ringing(val targetUserId: String?) : CallEvent

    /** The callee can't take the call; [reason] says why. */
    data class Unavailable(val targetUserId: String?, val reason: String?) : CallEvent

    /** The callee could not be reached. */
    data class NotReached(val targetUserId: String?) : CallEvent

    /**
     * Unlike the other events, callId is non-null here, so every incoming call carries an id;
     * offer may still be null.
     */
    data class Incoming(val peer: CallPeer, val callId: String, val offer: String?) : CallEvent

    data class Answered(val from: String?, val answer: String?) : CallEvent

    /**
     * callId defaults to null, so a decline can be built without naming a call, and handlers must
     * cope with that.
     */
    data class Declined(val from: String?, val callId: String? = null) : CallEvent

    data class Ended(val from: String?, val callId: String? = null) : CallEvent

    /** The call was handled on another device; [answered] tells whether it was answered there. */
    data class HandledElsewhere(
        val from: String?,
        val callId: String?,
        val answered: Boolean,
    ) : CallEvent

    data class Renegotiate(val from: String?, val offer: String?) : CallEvent

    data class RenegotiateAnswer(val from: String?, val answer: String?) : CallEvent

    data class RestartRequest(val from: String?) : CallEvent

    data class Screen(val from: String?, val on: Boolean) : CallEvent

    data class Camera(val from: String?, val on: Boolean) : CallEvent

    /**
     * maxHeight has no range check here, so zero or negative values pass through.
     */
    data class Quality(val from: String?, val maxHeight: Int) : CallEvent

    data class KeyCheck(
        val from: String?,
        val version: Int,
        val reveal: String?,
        val ok: Boolean,
    ) : CallEvent
}
