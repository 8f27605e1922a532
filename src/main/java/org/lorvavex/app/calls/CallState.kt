package org.lorvavex.app.calls

/**
 * One in-process call, at one point in its life.
 */
sealed interface CallState {
    /** No call. */
    data object Idle : CallState

    /** We placed the call; [ringing] tells whether the other side is ringing yet. */
    data class Outgoing(val peer: CallPeer, val ringing: Boolean) : CallState

    /** Someone is calling us. */
    data class Incoming(val peer: CallPeer) : CallState

    /** The call is being connected; audio is not flowing yet. */
    data class Connecting(val peer: CallPeer) : CallState

    /** Media is flowing since [startedAt]. */
    data class Active(val peer: CallPeer, val startedAt: Long) : CallState

    /**
     * The call is over.
     *
     * [reason] is the end reason code; [peer] may be unknown.
     */
    data class Ended(val reason: Int, val peer: CallPeer? = null) : CallState
}
