package org.lorvavex.app.calls

/** The system side of a one-to-one call (Telecom, notifications), as [CallService] drives it. */
interface SystemCallUi {
    fun showIncoming(peer: CallPeer, callId: String)
    fun outgoing(peer: CallPeer)
    fun started(peer: CallPeer)
    fun missed(peer: CallPeer)
    fun answered()
    fun ended(local: Boolean)
    /** Returns false when there is no system connection to route. */
    fun routeToSpeaker(on: Boolean): Boolean
    /** The current route and the mask of available routes, or null. */
    fun audioRoute(): Pair<Int, Int>?
}
