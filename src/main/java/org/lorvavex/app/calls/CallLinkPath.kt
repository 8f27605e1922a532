package org.lorvavex.app.calls

/** Connection path of a call (direct or relayed) with its round-trip time. */
data class CallLinkPath(val kind: Kind, val rttMs: Int?) {
    /**
     * Kind and rttMs are independent; a path may have no RTT at all.
     */
    enum class Kind { Direct, Relay }

    /** Round-trip time only when positive: unmeasured (0) shows no RTT. */
    val shownRttMs: Int?
        get() = rttMs?.takeIf { it > 0 }
}
