package org.lorvavex.app.calls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the call jobs rest on: key check (114), system mute (109), screen sharing (113), link path (115). */
class CallRulesTest {

    private fun sdp(fp: Int) = "v=0\r\na=fingerprint:sha-256 " +
        (0 until 32).joinToString(":") { "%02X".format((it * 7 + fp) and 0xff) } + "\r\n"

    /** Runs the commit/reveal exchange and returns both sides once connected. */
    private fun exchange(wrongReveal: Boolean = false, flip: Boolean = false): Pair<KeyCheckSession, KeyCheckSession> {
        val caller = KeyCheckSession.caller(flipFingerprint = flip, wrongReveal = wrongReveal)
        val callee = KeyCheckSession.callee()
        val offer = CallKeyCheck.withKc("""{"type":"offer","sdp":"x"}""", caller.offerKc())
        val answer = CallKeyCheck.withKc("""{"type":"answer","sdp":"y"}""", callee.answerKc(offer)!!)
        val reveal = caller.onAnswer(answer)
        if (callee.onReveal(reveal)) caller.onAck()
        caller.onConnected(sdp(1), sdp(2))
        callee.onConnected(sdp(2), sdp(1))
        return caller to callee
    }

    @Test
    fun keyCheckBothSidesSeeTheSameEmojiAndCatchFaults() {
        val (caller, callee) = exchange()
        val shown = caller.state as KeyCheckState.Ready
        assertEquals(4, shown.emoji.size)
        assertEquals(shown, callee.state)

        // A reveal that does not match the commitment fails on the callee.
        assertEquals(KeyCheckState.Failed, exchange(wrongReveal = true).second.state)
        // A tampered fingerprint on one side gives emoji that differ.
        val (flipped, other) = exchange(flip = true)
        assertNotEquals(flipped.state, other.state)
        // A fingerprint that changes after the first description resolves Changed.
        val s = KeyCheckSession.callee()
        s.onDescription(local = false, sdp(3))
        s.onDescription(local = false, sdp(4))
        assertEquals(KeyCheckState.Changed, s.state)
    }

    @Test
    fun systemMuteAppliesOnlyChanges() {
        assertNull(SystemMuteRules.toApply(previous = false, reported = false))
        assertEquals(true, SystemMuteRules.toApply(previous = false, reported = true))
        assertEquals(false, SystemMuteRules.toApply(previous = true, reported = false))
    }

    @Test
    fun screenShareRules() {
        val (w, h) = ScreenShareRules.captureSize(1080, 2400)
        assertEquals(1280, h)
        assertEquals(0, w % 2)
        assertEquals(1080.0 / 2400, w.toDouble() / h, 0.01)
        assertEquals(720 to 1280, ScreenShareRules.captureSize(720, 1280))
        // While sharing, the peer is told the video is on and our own tile hides the camera.
        assertTrue(ScreenShareRules.cameraAnnouncement(cameraOn = false, screenOn = true))
        assertFalse(ScreenShareRules.showsOwnCamera(cameraOn = true, screenOn = true))
        assertEquals(setOf("b"), ScreenShareRules.nextSharers(setOf("a", "b"), "a", on = false))
    }

    @Test
    fun pathReaderFollowsTheSelectedPair() {
        val records = listOf(
            StatRecord("T", "transport", mapOf("selectedCandidatePairId" to "P")),
            StatRecord("P", "candidate-pair", mapOf("localCandidateId" to "L", "remoteCandidateId" to "R", "currentRoundTripTime" to 0.042)),
            StatRecord("L", "local-candidate", mapOf("candidateType" to "relay", "relayProtocol" to "tcp")),
            StatRecord("R", "remote-candidate", mapOf("candidateType" to "host")),
        )
        val sample = CallPathReader.read(records)!!
        assertEquals(CallLinkPath.Kind.Relay, sample.kind)
        assertEquals("tcp", sample.relayProtocol)
        assertEquals(42.0, sample.rttMs!!, 0.001)
        // A candidate without a type gives no sample rather than a half one.
        assertNull(CallPathReader.read(records.dropLast(1)))
    }

    @Test
    fun relaySetIsReusedWhileFreshAndRefetchedOnceInvalid() {
        val now = 1_000_000_000_000L
        // TURN usernames carry their expiry in seconds before the ':'.
        val expiry = (now + 10 * 3_600_000L) / 1000
        val fresh = IceRules.freshUntil(listOf("$expiry:alice"), now)
        assertEquals(expiry * 1000 - IceRules.MARGIN_MS, fresh)
        val valid = IceRules.validUntil(listOf("$expiry:alice"), hasTurn = true, freshUntil = fresh, now = now)
        assertEquals(IceRules.Use.Fresh, IceRules.forCall(fresh, valid, now))
        assertEquals(IceRules.Use.Stale, IceRules.forCall(fresh, valid, fresh + 1))
        assertEquals(IceRules.Use.Fetch, IceRules.forCall(fresh, valid, valid + 1))
        assertEquals(IceRules.Use.Fetch, IceRules.forCall(null, null, now))
        assertTrue(IceRules.isTurn("TURNS:relay:5349") && !IceRules.isTurn("stun:relay:3478"))
    }

    @Test
    fun groupCallOffersGoToOthersAndOnlyTheJoinedRoomCounts() {
        fun p(id: String, name: String = id) = GroupParticipant(id, name, id, null)
        assertEquals(listOf("b"), GroupCallRules.offerTargets(listOf(p("me"), p(""), p("b")), "me").map { it.userId })
        // A participant seen again is updated in place, not added twice.
        val roster = GroupCallRules.withParticipant(listOf(p("a"), p("b")), p("a", "Ann"))
        assertEquals(listOf("Ann", "b"), roster.map { it.displayName })
        assertFalse(GroupCallRules.acceptsSignal("room2", currentChatId = "room1", inCall = true))
        assertFalse(GroupCallRules.isFromSelf("me", null))
        assertEquals(emptyMap<String, List<String>>(), GroupCallRules.applyActive(mapOf("r" to listOf("a")), "r", emptyList()))
    }
}
