package org.lorvavex.app.calls

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.lorvavex.app.data.SocketClient
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallMedia(
    private val context: Context,
    private val socket: SocketClient,
    private val scope: CoroutineScope,
) : ScreenShareOwner{
    /**
     * All connection and capture state is touched on this single thread, so detach, candidate
     * sending and camera restore never interleave.
     */
    private val serial: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val audio = CallAudio(context)
    internal val screen = ScreenCapture(context)

    enum class Prepared { Ready, Failed, NoRelay }

    private var connection: PeerConnection? = null
    private var currentConfig: PeerConnection.RTCConfiguration? = null
    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    private var localVideo: VideoTrack? = null
    private var localAudio: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    private var peerId: String? = null

    private val pendingCandidates = ArrayList<IceCandidate>()
    private var restartOfferAt = 0L
    private val remoteCandidates = AtomicInteger(0)
    private val path = PathTracker()
    @Volatile private var relayAvailable = false
    @Volatile private var summary = CallSummary()
    @Volatile private var screenClaimed = false
    internal var cameraBeforeScreen = false

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    private val _muted = MutableStateFlow(false)
    private val _cameraOn = MutableStateFlow(false)
    private val _frontCamera = MutableStateFlow(true)
    private val _remoteCameraOn = MutableStateFlow(false)
    private val _remoteScreenOn = MutableStateFlow(false)
    private val _screenOn = MutableStateFlow(false)
    private val _screenRequest = MutableStateFlow(false)
    private val _screenNotice = MutableStateFlow<Int?>(null)
    private val _link = MutableStateFlow<PeerConnection.PeerConnectionState?>(null)
    private val _ice = MutableStateFlow<PeerConnection.IceConnectionState?>(null)
    private val _linkPath = MutableStateFlow<CallLinkPath?>(null)

    override fun stopScreenShare(){
        // Main.immediate runs inline when already on the main thread. The flag flips before a
        // second call can see it, so the cleanup below runs once per share.
        scope.launch(Dispatchers.Main.immediate) {
            // Stopped even when no share is on, so a lingering foreground service still ends.
            ScreenShareService.stop(context)
            if (!_screenOn.value) return@launch
            _screenOn.value = false
            scope.launch(serial) {
                screen.stop()
                // The camera comes back only if it was on when sharing began.
                if (cameraBeforeScreen) restoreCamera()
                cameraBeforeScreen = false
                announceScreen(false)
            }
        }
    }

    /** Returns true only for the first claim until the connection is dropped. */
    fun claimScreenRequest(): Boolean {
        // Reset to false by dropConnection, so each connection allows one claim.
        if (screenClaimed) return false
        screenClaimed = true
        return true
    }

    fun clearScreenNotice() { _screenNotice.value = null }

    /**
     * Unlike stopScreenShare, this neither restores the camera nor announces the change. It only
     * records the reason for the UI.
     */
    private fun abandonScreen(reason: Int) {
        screen.stop()
        _screenOn.value = false
        _screenNotice.value = reason
        ScreenShareService.stop(context)
    }

    internal fun restoreCamera() {
        val capturer = capturer ?: return
        // The track is enabled and the camera reported on only if capture actually restarted.
        val started = beginCapture(capturer, "камера не вернулась после показа")
        localVideo?.setEnabled(started)
        _cameraOn.value = started
    }

    internal fun announceScreen(on: Boolean) {
        // Without a peer nothing is sent.
        val peerId = peerId ?: return
        socket.callScreen(peerId, on)
        socket.callCamera(peerId, ScreenShareRules.cameraAnnouncement(_cameraOn.value, on))
    }

    private var askedHeight = 0
    private var qualityAnnounced = false

    internal var holdLocal = false

    internal val heldLocal = ArrayList<String>()

    /**
     * Bumped on every drop so that callbacks of an older connection are ignored.
     */
    internal val session = AtomicInteger(0)

    @Volatile var timeline: CallTimeline? = null
        private set

    /**
     * Stops the call audio and drops the connection.
     */
    fun release(keepCandidates: Boolean = false, lingerMs: Long = 0L) {
        // Unlike dropConnection, this also stops audio and by default discards pending candidates.
        audio.stop()
        dropConnection(keepCandidates, lingerMs)
    }

    /**
     * Drops the connection but keeps this object able to carry the next call: the call audio
     * keeps running.
     */
    fun dropConnection(keepCandidates: Boolean = true, lingerMs: Long = 0L) {
        // Bumped before anything else so that callbacks of the old connection, which check the
        // session, stop publishing from here on.
        session.incrementAndGet()
        _remoteVideo.value = null
        _localVideoTrack.value = null
        _remoteCameraOn.value = false
        _remoteScreenOn.value = false
        _link.value = null
        _ice.value = null
        _linkPath.value = null
        _screenOn.value = false
        _screenRequest.value = false
        _screenNotice.value = null
        screenClaimed = false
        // Also ends the foreground service of a running screen share.
        ScreenShareService.stop(context)
        // The fields are swapped out on the serial thread. The old objects live on in Leftovers,
        // so a new connection can be set up before they are disposed.
        scope.launch(serial) {
            val leftovers = detach(keepCandidates)
            // With a positive lingerMs the old connection stays alive that long before disposal.
            // Zero or negative disposes at once.
            if (lingerMs <= 0) leftovers.dispose()
            else scope.launch(serial) {
                delay(lingerMs)
                leftovers.dispose()
            }
        }
    }

    private fun releaseNow(keepCandidates: Boolean = false) {
        detach(keepCandidates).dispose()
    }

    private fun detach(keepCandidates: Boolean): Leftovers {
        screen.stop()
        stopAdaptation()
        cameraBeforeScreen = false
        // Capturing stops before the capturer is handed over for disposal.
        runCatching { capturer?.stopCapture() }
        runCatching { localAudio?.setEnabled(false) }
        val leftovers = Leftovers(
            connection, capturer, localVideo, localAudio, videoSource, audioSource, surfaceHelper,
        )
        capturer = null
        surfaceHelper = null
        connection = null
        currentConfig = null
        localAudio = null
        localVideo = null
        videoSource = null
        audioSource = null
        peerId = null
        askedHeight = 0
        qualityAnnounced = false
        holdLocal = false
        heldLocal.clear()
        // When keepCandidates is true, candidates queued for the next connection survive the drop.
        // dropConnection keeps them by default and release clears them.
        if (!keepCandidates) pendingCandidates.clear()
        restartOfferAt = 0L
        remoteCandidates.set(0)
        path.reset()
        relayAvailable = false
        summary = CallSummary()
        _muted.value = false
        _cameraOn.value = false
        _frontCamera.value = true
        return leftovers
    }

    /**
     * Forwards the events of one connection while its session is still the current one.
     */
    internal inner class Observer(
        private val targetUserId: String,
        private val mine: Int,
    ) : SimplePeerConnectionObserver() {

        override fun onIceCandidate(candidate: IceCandidate) {
            val body = JSONObject().apply {
                put("candidate", candidate.sdp)
                put("sdpMid", candidate.sdpMid)
                put("sdpMLineIndex", candidate.sdpMLineIndex)
            }.toString()
            scope.launch(serial) {
                if (session.get() != mine) return@launch
                // The session is checked on the serial thread, not on the callback thread, so a
                // drop queued earlier always wins. While holdLocal is set, candidates wait in
                // heldLocal instead of being sent.
                if (holdLocal) heldLocal.add(body) else socket.callIce(targetUserId, body)
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            // Only remote video is published. Audio tracks are played by the connection itself.
            if (track is VideoTrack && session.get()==mine) _remoteVideo.value = track
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            Log.i("CallMedia", "связь: $state")
            if (session.get()!=mine) return
            _link.value = state
            // The path is only meaningful while connected, so any other state clears it.
            if (state != PeerConnection.PeerConnectionState.CONNECTED) _linkPath.value = null
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            if (session.get()!=mine) return
            _ice.value = state
            timeline?.note("путь: ${CallTimeline.iceName(state)}", state == PeerConnection.IceConnectionState.FAILED)
        }
    }

    private class DirectAhead(
        val peerId: String,
        val at: Long,
        val answer: Deferred<WebRtcCore.DirectAnswer>,
    )

    /** Media objects taken off a dropped connection, disposed together later. */
    private class Leftovers(
        val connection: PeerConnection?,
        val capturer: VideoCapturer?,
        val localVideo: VideoTrack?,
        val localAudio: AudioTrack?,
        val videoSource: VideoSource?,
        val audioSource: AudioSource?,
        val surfaceHelper: SurfaceTextureHelper?,
    ) {
        /**
         * Each dispose is wrapped so one failure does not skip the rest. The capturer goes first,
         * ahead of the helper it draws from.
         */
        fun dispose() {
            runCatching { capturer?.dispose() }
            runCatching { connection?.dispose() }
            runCatching { localVideo?.dispose() }
            runCatching { localAudio?.dispose() }
            runCatching { videoSource?.dispose() }
            runCatching { audioSource?.dispose() }
            runCatching { surfaceHelper?.dispose() }
        }
    }

    private class Totals {
        var audioLost = 0L
        var audioGot = 0L
        var rttMs = 0.0
        var jitterMs = 0.0
        var remoteVideoLoss = 0.0
        var outgoingKbps: Double? = null
    }

    private companion object
}
