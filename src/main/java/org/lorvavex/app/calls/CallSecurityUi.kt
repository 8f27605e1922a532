/*
 * Decides which security marks the call screen shows; badge and showsKeys show anything only for
 * an Active call with a human peer, meaning non-null, not TEST_ROOM and not flagged by NotHuman.
 */
package org.lorvavex.app.calls

import org.lorvavex.app.data.NotHuman

object CallSecurityUi {
    enum class Badge { None, Lock, Warning }

    fun human(peerId: String?): Boolean =
        peerId != null && peerId != TEST_ROOM && !NotHuman.isNotHuman(peerId)

    /**
     * True for Outgoing, Connecting and Active calls; false for any other state.
     */
    fun reservesPath(state: CallState): Boolean = when (state) {
        is CallState.Outgoing, is CallState.Connecting, is CallState.Active -> true
        else -> false
    }

    fun path(state: CallState, path: CallLinkPath?): CallLinkPath? =
        if (state is CallState.Active) path else null

    fun badge(state: CallState, keyCheck: KeyCheckState, peerId: String?): Badge {
        // Example: an Active call with a human peer and a Changed key check gives Warning.
        if (state !is CallState.Active || !human(peerId)) return Badge.None
        return when (keyCheck) {
            is KeyCheckState.Ready -> Badge.Lock
            KeyCheckState.Failed, KeyCheckState.Changed -> Badge.Warning
            else -> Badge.None
        }
    }

    /**
     * Unlike badge, any key state except Hidden counts, Failed and Changed included.
     */
    fun showsKeys(
        state: CallState,
        keyCheck: KeyCheckState,
        peerId: String?,
    ): Boolean = state is CallState.Active && human(peerId) &&
        keyCheck != KeyCheckState.Hidden

    // Служебный peerId, который human() не считает человеком.
    private const val TEST_ROOM = "ca11c4ec-fb00-4000-8000-00000000ca11"
}
