package org.lorvavex.app.calls

/** State of the call's end-to-end key check. */
sealed interface KeyCheckState {
    /**
     * KeyCheckSession never sets this state; note() gives no text for it.
     */
    data object Hidden : KeyCheckState
    data object Unavailable : KeyCheckState
    data class Ready(val emoji: List<String>) : KeyCheckState

    /** The commit/reveal exchange has not resolved yet. */
    data object Pending : KeyCheckState
    data object Failed : KeyCheckState

    /** A fingerprint changed during the call. */
    data object Changed : KeyCheckState
}
