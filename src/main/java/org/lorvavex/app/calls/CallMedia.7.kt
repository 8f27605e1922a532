package org.lorvavex.app.calls

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.lorvavex.app.data.SocketClient
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

class CallMedia(
    private val context: Context,
    private val socket: SocketClient,
    private val scope: CoroutineScope,
    private val serial: ExecutorCoroutineDispatcher,
    private val remoteCandidates: AtomicInteger,
    private val _muted: MutableStateFlow<Boolean>,
    private val negotiation: Mutex,
) : ScreenShareOwner {

    private var connection: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var peerId: String? = null

    // Observer fired when a session description has been applied to the
    // PeerConnection (local or remote).
    @Volatile
    var onDescription: ((isLocal: Boolean, sdp: String) -> Unit)? = null

    private var holdLocal: Boolean = false

    // Applies a remote renegotiation offer, creates and applies the answer and
    // sends it to the peer over the socket.
    suspend fun acceptRenegotiation(remoteOffer: String): Boolean = negotiate(false) {
        val pc = connection ?: return@negotiate false
        val peer = peerId ?: return@negotiate false
        // Malformed JSON yields false instead of throwing out of the mutex.
        val remote = runCatching { jsonToSdp(remoteOffer) }.getOrNull() ?: return@negotiate false
        // Set before the first suspension, so held local state is sent at the end or by the
        // timeout path in negotiate.
        holdLocal = true
        val remoteOk = awaitSet { pc.setRemoteDescription(it, remote) }
        // The connection may be replaced while awaitSet suspends, so a stale pc gets no answer.
        val answer = if (remoteOk && connection === pc) {
            // Count the candidates carried in the remote offer.
            remoteCandidates.addAndGet(candidateLines(remote.description))
            onDescription?.invoke(false, remote.description)
            flushPendingCandidates(pc)
            awaitCreate { pc.createAnswer(it, MediaConstraints()) }
        } else null
        val localOk = answer != null && connection === pc &&
            awaitSet { pc.setLocalDescription(it, answer) }
        // A replaced connection returns false here, before anything is sent to the peer.
        if (connection !== pc) return@negotiate false
        if (localOk && answer != null) {
            socket.renegotiateAnswer(peer, sdpToJson(answer))
            onDescription?.invoke(true, answer.description)
        }
        sendHeldLocal()
        localOk
    }

    // ── Incoming renegotiate answer ───────────────────────────
    // Tracks connection identity so an answer is only reported for the
    // connection it was applied to. signalingState must be
    // HAVE_LOCAL_OFFER (expects ANSWER leg).
    suspend fun acceptRenegotiationAnswer(remoteAnswer: String): Boolean = negotiate(false) {
        val pc = connection ?: return@negotiate false
        val remote = runCatching { jsonToSdp(remoteAnswer) }.getOrNull() ?: return@negotiate false
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            return@negotiate false
        }
        val ok = awaitSet { pc.setRemoteDescription(it, remote) }
        // Only observe a successful apply on the same connection we started on.
        if (ok && connection === pc) {
            onDescription?.invoke(false, remote.description)
            flushPendingCandidates(pc)
        }
        ok
    }

    // Runs [block] on [serial] while holding [negotiation]. If it does not
    // finish within 10 s, any held local state is sent and [onTimeout] returned.
    private suspend fun <T> negotiate(onTimeout: T, block: suspend () -> T): T =
        negotiation.withLock {
            // The timeout covers the whole block. The fallback also runs on serial, so holdLocal
            // is read on the same dispatcher that sets it. The mutex is still held, so the next
            // negotiation cannot start first.
            withTimeoutOrNull(10_000) { withContext(serial) { block() } }
                ?: withContext(serial) {
                    if (holdLocal) sendHeldLocal()
                    onTimeout
                }
        }

    fun toggleMute() {
        scope.launch(serial) {
            // Read and flip on serial, so concurrent toggles apply in order. The track stays
            // enabled exactly when not muted: muted false gives m true, and the track is disabled.
            val m = !_muted.value
            localAudio?.setEnabled(!m)
            _muted.value = m
        }
    }

    private companion object

}
