package org.lorvavex.app.calls

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * Owns the [PeerConnection] of one call and exposes a small API to the UI.
 *
 * - **All SDP work runs on one serial dispatcher** so offer/answer/candidates can't interleave.
 */
class CallMedia : ScreenShareOwner {

    private companion object

    /** The connection we negotiate against. */
    private var connection: PeerConnection? = null

    @Volatile
    var onDescription: ((Boolean, String) -> Unit)? = null

    /**
     * One thread runs every SDP step and every touch of pendingCandidates, so offer, answer and
     * candidate handling never interleave and the plain ArrayList needs no lock.
     */
    private val serial: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val pendingCandidates = ArrayList<IceCandidate>()
    private val remoteCandidates = AtomicInteger(0)

    /** Sums the audio, video-loss and transport figures of one stats report. */
    private fun readStats(report: RTCStatsReport): Totals {
        val totals = Totals()
        for (stats in report.statsMap.values) {
            val v = stats.members
            when (stats.type) {
                "inbound-rtp" -> if (v["kind"] == "audio") {
                    totals.audioLost += whole(v["packetsLost"])
                    totals.audioGot += whole(v["packetsReceived"])
                    // Jitter is reported in seconds and the worst audio stream wins, so 0.012
                    // becomes 12 ms.
                    totals.jitterMs = maxOf(totals.jitterMs, fraction(v["jitter"]) * 1000.0)
                }
                "remote-inbound-rtp" -> if (v["kind"] == "video") {
                    totals.remoteVideoLoss = maxOf(totals.remoteVideoLoss, fraction(v["fractionLost"]))
                }
                "candidate-pair" -> if (v["nominated"] == true) {
                    // Only the nominated pair counts, and the last one seen wins. A bitrate of
                    // 1,500,000 bit/s gives 1500 kbps.
                    totals.rttMs = fraction(v["currentRoundTripTime"]) * 1000.0
                    (v["availableOutgoingBitrate"] as? Number)?.let { totals.outgoingKbps = it.toDouble() / 1000.0 }
                }
            }
        }
        return totals
    }

    /**
     * A missing or non-numeric member counts as 0.
     */
    private fun whole(value: Any?): Long = (value as? Number)?.toLong() ?: 0L

    private fun fraction(value: Any?): Double = (value as? Number)?.toDouble() ?: 0.0

    suspend fun createOffer(): String? = withContext(serial) {
        val pc = connection ?: return@withContext null
        val offer = awaitCreate { pc.createOffer(it, MediaConstraints()) } ?: return@withContext null
        // The connection may have been replaced or dropped while we awaited; don't apply the offer
        // to the stale one.
        if (connection !== pc) return@withContext null
        if (!awaitSet { pc.setLocalDescription(it, offer) }) return@withContext null
        onDescription?.invoke(true, offer.description)
        sdpToJson(offer)
    }

    /** Apply a remote offer (callee) and produce our answer JSON, or `null` on failure. */
    suspend fun createAnswer(remoteOffer: String): String? = withContext(serial) {
        val pc = connection ?: return@withContext null
        val sdp = runCatching { jsonToSdp(remoteOffer) }.getOrNull() ?: return@withContext null
        if (!awaitSet { pc.setRemoteDescription(it, sdp) }) return@withContext null
        if (connection !== pc) return@withContext null // replaced/released while awaiting — see createOffer
        // Candidates carried inside the SDP text count toward the remote total too.
        remoteCandidates.addAndGet(candidateLines(sdp.description))
        onDescription?.invoke(false, sdp.description)
        // Queued candidates are applied only now that a remote description exists, and before the
        // answer is created.
        flushPendingCandidates(pc)
        val answer = awaitCreate { pc.createAnswer(it, MediaConstraints()) } ?: return@withContext null
        // Checked again because awaiting createAnswer gives the connection another chance to be
        // replaced.
        if (connection !== pc) return@withContext null
        if (!awaitSet { pc.setLocalDescription(it, answer) }) return@withContext null
        onDescription?.invoke(true, answer.description)
        sdpToJson(answer)
    }

    /** Apply the subscriber's answer (publisher). Returns false on failure. */
    suspend fun acceptAnswer(remoteAnswer: String): Boolean = withContext(serial) {
        val pc = connection ?: return@withContext false
        val sdp = runCatching { jsonToSdp(remoteAnswer) }.getOrNull() ?: return@withContext false
        val ok = awaitSet { pc.setRemoteDescription(it, sdp) }
        // The connection may have been replaced or dropped while awaiting; only the current one
        // gets the candidate count, the callback and the queued candidates.
        if (ok && connection === pc) {
            remoteCandidates.addAndGet(candidateLines(sdp.description))
            onDescription?.invoke(false, sdp.description)
            flushPendingCandidates(pc)
        }
        ok
    }

    fun addRemoteCandidate(json: String) {
        val c = runCatching {
            val o = JSONObject(json)
            // Malformed JSON drops the candidate silently; a missing sdpMLineIndex becomes 0.
            IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
        }.getOrNull() ?: return
        // Parsing happens on the caller's thread; applying is queued on serial so it lands after
        // any remote description already being set.
        scope.launch(serial) {
            val pc = connection
            if (pc != null && pc.remoteDescription != null && pc.fitsRemote(c)) {
                pc.addIceCandidate(c)
                remoteCandidates.incrementAndGet()
            } else if (pendingCandidates.size < 200) pendingCandidates.add(c)
        }
    }

}
