package org.lorvavex.app.calls

import kotlinx.serialization.json.JsonObject

/**
 * End-to-end key check: a commit/reveal exchange of nonces, followed by
 * an emoji comparison derived from the local and remote description
 * fingerprints and both nonces.
 *
 * Once fingerprints are known, any later change of either one resolves
 * the check as Changed.
 */
class KeyCheckSession private constructor(
    val caller: Boolean,
    /** Test hook: flip a bit of the local fingerprint. */
    private val flipFingerprint: Boolean,
    /** Test hook: send a wrong reveal nonce (caller side). */
    private val wrongReveal: Boolean,
) {
    /**
     * Written only under the lock but read without it, so other threads see the latest state.
     */
    @Volatile
    var state: KeyCheckState = KeyCheckState.Pending
        private set

    private var callerNonce: ByteArray? = null
    private var peerCommitment: ByteArray? = null
    private var calleeNonce: ByteArray? = null
    private var baseLocal: ByteArray? = null
    private var baseRemote: ByteArray? = null
    private var exchanged = false
    private var revealSent = false

    @Synchronized
    fun offerKc(): JsonObject {
        val nonce = CallKeyCheck.nonce()
        callerNonce = nonce
        return CallKeyCheck.offerKc(CallKeyCheck.commit(nonce))
    }

    /** Callee side: returns the answer, or resolves Unavailable. */
    @Synchronized
    fun answerKc(offerJson: String): JsonObject? {
        val commitment = CallKeyCheck.commitmentFrom(offerJson) ?: run {
            settle(KeyCheckState.Unavailable)
            return null
        }
        peerCommitment = commitment
        val nonce = CallKeyCheck.nonce()
        calleeNonce = nonce
        return CallKeyCheck.answerKc(nonce)
    }

    /** Caller: returns the reveal to send, null when nothing to send. */
    @Synchronized
    fun onAnswer(answerJson: String): String? {
        // Only the first answer while Pending yields a reveal; repeated or late answers return
        // null.
        if (!caller || revealSent || state != KeyCheckState.Pending) return null
        val nonce = CallKeyCheck.answerNonceFrom(answerJson)
        val mine = callerNonce
        if (nonce == null || mine == null) {
            settle(KeyCheckState.Unavailable)
            return null
        }
        calleeNonce = nonce
        revealSent = true
        // With the wrongReveal hook a fresh random nonce goes out, so the callee's commitment
        // check fails.
        val wire = if (wrongReveal) CallKeyCheck.nonce() else mine
        return CallKeyCheck.hex(wire)
    }

    /** Caller: the remote reveal-ack closes the exchange. */
    @Synchronized
    fun onAck() {
        // An ack only counts after our reveal went out; otherwise it is ignored.
        if (!caller || !revealSent || state != KeyCheckState.Pending) return
        exchanged = true
    }

    /** Callee: an incoming reveal is checked against the commitment. */
    @Synchronized
    fun onReveal(nHex: String?): Boolean {
        if (caller) return false
        val expected = peerCommitment ?: return false
        // A reveal is accepted while Pending, or again after Ready once exchanged; a repeat must
        // match the first nonce.
        if (state != KeyCheckState.Pending && !(exchanged && state is KeyCheckState.Ready)) return false
        val nonce = CallKeyCheck.parseHex64(nHex)
        if (nonce == null || !CallKeyCheck.verify(nonce, expected)) {
            settle(KeyCheckState.Failed)
            return false
        }
        // A repeated reveal must carry the same nonce as the first one
        val known = callerNonce
        if (known != null && !nonce.contentEquals(known)) {
            settle(KeyCheckState.Failed)
            return false
        }
        callerNonce = nonce
        exchanged = true
        return true
    }

    /** Key-check window elapsed: Failed if a reveal already went out, else Unavailable. */
    @Synchronized
    fun onTimeout() {
        // Once the exchange completed, the timeout changes nothing.
        if (exchanged) return
        // The caller has sent its reveal but got no ack, so this counts as Failed rather than
        // Unavailable.
        settle(if (caller && revealSent) KeyCheckState.Failed else KeyCheckState.Unavailable)
    }

    /** Caller after the reveal: waiting for the ack. */
    val awaitingAck: Boolean
        @Synchronized get() = caller && revealSent && !exchanged && state == KeyCheckState.Pending

    @Synchronized
    fun onConnected(localSdp: String?, remoteSdp: String?) {
        // Emoji are derived only after the nonce exchange, and only once.
        if (!exchanged || state != KeyCheckState.Pending) return
        var local = CallKeyCheck.fingerprint(localSdp)
        val remote = CallKeyCheck.fingerprint(remoteSdp)
        // A mismatch with fingerprints pinned by onDescription means a change mid-call; a missing
        // fingerprint means Unavailable.
        if (local == null || remote == null || changedFrom(baseLocal, local) || changedFrom(baseRemote, remote)) {
            settle(if (local == null || remote == null) KeyCheckState.Unavailable else KeyCheckState.Changed)
            return
        }
        // Pin the fingerprints the emoji are derived from
        baseLocal = local
        baseRemote = remote
        // If a nonce is missing, state stays Pending.
        val nA = callerNonce ?: return
        val nB = calleeNonce ?: return
        // Flips a copy, so the pinned baseLocal keeps the true value and only the emoji differ.
        if (flipFingerprint) local = local.copyOf().also { it[0] = (it[0].toInt() xor 0x01).toByte() }
        // Both sides order the inputs as (caller, callee), so matching keys give the same emoji on
        // both ends.
        val pair = if (caller) local to remote else remote to local
        state = KeyCheckState.Ready(CallKeyCheck.emoji(pair.first, pair.second, nA, nB))
    }

    /**
     * Any change of either description's fingerprint afterwards resolves
     * Changed; the first one only fixes the reference values.
     */
    @Synchronized
    fun onDescription(local: Boolean, sdp: String?) {
        // A description without a fingerprint is ignored here, unlike onConnected, where it gives
        // Unavailable.
        val fp = CallKeyCheck.fingerprint(sdp) ?: return
        if (local) {
            if (changedFrom(baseLocal, fp)) {
                settleChanged()
            } else if (baseLocal == null) {
                baseLocal = fp
            }
        } else {
            if (changedFrom(baseRemote, fp)) {
                settleChanged()
            } else if (baseRemote == null) {
                baseRemote = fp
            }
        }
    }

    private fun changedFrom(base: ByteArray?, now: ByteArray) = base != null && !base.contentEquals(now)

    private fun settleChanged() {
        // Changed overrides Pending and Ready, but never Failed, Unavailable or Changed.
        if (state != KeyCheckState.Pending && state !is KeyCheckState.Ready) return
        state = KeyCheckState.Changed
    }

    private fun settle(next: KeyCheckState) {
        // Only the first resolution sticks; later calls cannot move a settled state.
        if (state == KeyCheckState.Pending) state = next
    }

    companion object {
        fun caller(flipFingerprint: Boolean = false, wrongReveal: Boolean = false) =
            KeyCheckSession(true, flipFingerprint, wrongReveal)

        fun callee(flipFingerprint: Boolean = false) = KeyCheckSession(false, flipFingerprint, false)

        /**
         * Pending and Hidden produce no note.
         */
        fun note(state: KeyCheckState): String? = when (state) {
            is KeyCheckState.Ready -> "ключи: сверка готова"
            KeyCheckState.Unavailable -> "ключи: сверка недоступна"
            KeyCheckState.Failed -> "ключи: не сошлось"
            KeyCheckState.Changed -> "ключи: сменились"
            KeyCheckState.Pending, KeyCheckState.Hidden -> null
        }
    }
}
