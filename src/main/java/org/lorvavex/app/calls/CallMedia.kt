package org.lorvavex.app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.P2pCache
import org.lorvavex.app.data.SocketClient
import org.lorvavex.app.design.AdaptiveVideoPolicy
import org.lorvavex.app.design.CallQualitySettings
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallMedia(
    private val context: Context,
    private val socket: SocketClient,
    internal val api: Api,
    private val scope: CoroutineScope,
) : ScreenShareOwner {
    /** Однопоточный диспетчер «call-media»: медиа-операции идут строго по очереди. */
    private val serial = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "call-media")
    }.asCoroutineDispatcher()

    /** Звук звонка. */
    val audio: CallAudio = CallAudio(context)

    /** Съёмка экрана для демонстрации. */
    private val screen: ScreenCapture = ScreenCapture(context)

    private var connection: PeerConnection? = null
    private var capturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null

    /** Текущая конфигурация соединения. */
    private var currentConfig: PeerConnection.RTCConfiguration? = null

    private var adaptJob: Job? = null
    private var videoPolicy: AdaptiveVideoPolicy? = null

    private var askedHeight: Int = 0
    private var captureHeight: Int = 0
    private var holdLocal: Boolean = false
    private var peerId: String? = null
    private var restartOfferAt: Long = 0L

    @Volatile
    private var screenClaimed: Boolean = false

    /** Заранее запрошенный direct-ответ (см. [warmUp]). */
    @Volatile
    private var directAhead: DirectAhead? = null

    private var lastAudioGot: Long = 0L
    private var lastAudioLost: Long = 0L
    private var totalAudioGot: Long = 0L
    private var totalAudioLost: Long = 0L
    private var worstJitterMs: Double = 0.0

    @Volatile
    var timeline: CallTimeline? = null

    @Volatile
    var onDescription: ((Boolean, String) -> Unit)? = null

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    /** Своя камера; по умолчанию выключена. */
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()

    /** Передняя камера? */
    private val _frontCamera = MutableStateFlow(true)
    val frontCamera: StateFlow<Boolean> = _frontCamera.asStateFlow()

    /** Камера собеседника. */
    private val _remoteCameraOn = MutableStateFlow(false)
    val remoteCameraOn: StateFlow<Boolean> = _remoteCameraOn.asStateFlow()

    /** Демонстрация экрана у собеседника. */
    private val _remoteScreenOn = MutableStateFlow(false)
    val remoteScreenOn: StateFlow<Boolean> = _remoteScreenOn.asStateFlow()

    /** Своя демонстрация экрана. */
    private val _screenOn = MutableStateFlow(false)
    val screenOn: StateFlow<Boolean> = _screenOn.asStateFlow()

    private val _screenRequest = MutableStateFlow(false)
    val screenRequest: StateFlow<Boolean> = _screenRequest.asStateFlow()

    private val _screenNotice = MutableStateFlow<Int?>(null)
    val screenNotice: StateFlow<Int?> = _screenNotice.asStateFlow()

    private val _link = MutableStateFlow<PeerConnection.PeerConnectionState?>(null)
    val link: StateFlow<PeerConnection.PeerConnectionState?> = _link.asStateFlow()

    private val _ice = MutableStateFlow<PeerConnection.IceConnectionState?>(null)
    val ice: StateFlow<PeerConnection.IceConnectionState?> = _ice.asStateFlow()

    /** Каким путём идёт звонок сейчас. */
    private val _linkPath = MutableStateFlow<CallLinkPath?>(null)
    val linkPath: StateFlow<CallLinkPath?> = _linkPath.asStateFlow()

    @Volatile
    var relayAvailable: Boolean = false
        private set

    private var relayTriedAt: Long = 0L

    private var cameraBeforeScreen: Boolean = false

    private val pendingCandidates = ArrayList<IceCandidate>()

    private val heldLocal = ArrayList<String>()

    private val session = AtomicInteger(0)

    /** Настройки качества звонка. */
    private val quality: CallQualitySettings = CallQualitySettings.of(context)

    private val path = PathTracker()

    /** Итог звонка. */
    @Volatile
    var summary: CallSummary = CallSummary()
        private set

    private val remoteCandidates = AtomicInteger(0)

    private var qualityAnnounced = false

    private val negotiation = Mutex()

    init {
        scope.launch(serial) {
            quality.state
                .drop(1) // текущее значение пропускаем, реагируем только на изменения
                .collect {
                    captureHeight = captureFor(it.preset).height.coerceAtLeast(it.conf.code)
                    if (connection != null) {
                        applyVideoBandwidth()
                        val activeCapturer = capturer
                        if (videoSource != null && activeCapturer != null) {
                            applyVideoForPolicy(activeCapturer, it)
                        }
                    }
                    if (it.optimizeAudio && !audio.optimizeActive) audio.startOptimize()
                    else if (!it.optimizeAudio && audio.optimizeActive) audio.stopOptimize()

                    if (qualityAnnounced) dispatchRemoteTarget()
                }
        }

        P2pCache.attach(context)
        scope.launch {
            combine(socket.connected, P2pCache.accountFlow) { connected, account ->
                connected && account != null
            }.collect { ready ->
                if (ready) {
                    socket.addHandler(::onSignal)
                } else {
                    socket.removeHandler(::onSignal)
                }
            }
        }
    }

    val eglContext: EglBase.Context get() = WebRtcCore.eglContext

    private fun registerKeyCheckDrills() {
        // Отладочный ресивер для проверки ключей по broadcast-команде.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.getStringExtra("do")) {
                    "bump" -> WebRtcCore.bumpVocoderKey()
                    "flood" -> WebRtcCore.bumpVocoderKey(4)
                    "desmear", "smear" -> Unit
                    "cracked" -> WebRtcCore.forceRelayCracked(true)
                    "clear" -> WebRtcCore.forceRelayCracked(false)
                }
            }
        }
        runCatching {
            ContextCompat.registerReceiver(
                context.applicationContext, receiver,
                IntentFilter(DEBUG_KEYCHECK_ACTION),
                ContextCompat.RECEIVER_EXPORTED,
            )
        }.onFailure { e -> Log.w(TAG, "учебная сверка ключей недоступна: ${e.message}") }
    }

    /**
     * Заранее запрашивает direct-ответ для [peerId] (если задан) и, если кэш ICE
     * устарел, обновляет ICE-серверы.
     */
    fun warmUp(peerId: String? = null) {
        if (peerId != null) {
            directAhead = DirectAhead(
                peerId = peerId,
                at = System.currentTimeMillis(),
                answer = scope.async { WebRtcCore.direct(api, peerId) },
            )
        }
        // Warm ICE only if stale.
        if (!WebRtcCore.iceFresh(maxAgeMs = 90_000L)) scope.launch {
            WebRtcCore.iceServers(api, timeoutMs = 90_000L)
        }
    }

    /** Заранее запрошенный direct-ответ для пира. */
    private class DirectAhead(
        val peerId: String,
        val at: Long,
        val answer: Deferred<WebRtcCore.DirectAnswer>,
    )

    private companion object {
        const val DEBUG_KEYCHECK_ACTION = "org.lorvavex.app.debug.KEYCHECK"

        const val DIRECT_AHEAD_MS = 90_000L

        const val MAX_PENDING = 200

        const val TAG = "CallMedia"
        const val SAMPLE_MS = 2_000L

        const val NEGOTIATION_MS = 10_000L
        const val ROLLBACK_AFTER_MS = 3_000L

        const val RELAY_RETRY_MS = 10_000L

        const val PRIORITY_LOW = 1

        const val PRIORITY_HIGH = 3
    }
}
