package org.lorvavex.app.calls

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.lorvavex.app.R
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.P2pCache
import org.lorvavex.app.data.SocketClient
import org.lorvavex.app.design.AdaptiveVideoPolicy
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.NetworkSample
import org.lorvavex.app.design.VideoRung
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallMedia(
    private val context: Context,
    internal val socket: SocketClient,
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
    internal val screen: ScreenCapture = ScreenCapture(context)

    private var connection: PeerConnection? = null
    /** Захват камеры, экрана сюда не попадает ([ScreenCapture] — отдельная цепочка). */
    private var capturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /** Локальный видеотрек: в него идут и камера, и показ экрана. */
    internal var localVideo: VideoTrack? = null
        private set

    /** Текущая конфигурация соединения. */
    private var currentConfig: PeerConnection.RTCConfiguration? = null

    // Периодический замер сети для адаптации.
    private var adaptJob: Job? = null
    internal var videoPolicy: AdaptiveVideoPolicy? = null

    // Запрошенная высота передачи; по ней строится лесенка качества.
    internal var askedHeight: Int = 0
    private var captureHeight: Int = 0
    /** Пока включено, свои кандидаты не отправляются, а копятся в [heldLocal]. */
    internal var holdLocal: Boolean = false
    private var peerId: String? = null
    /** Время последнего предложения переустановки. Нужно, чтобы увидеть, что оно осталось без ответа. */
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
    internal val _frontCamera = MutableStateFlow(true)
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

    /** Время последней попытки подъёма ретранслятора, чтобы не стучаться слишком часто. */
    private var relayTriedAt: Long = 0L

    /** Была ли включена камера перед началом показа экрана. */
    internal var cameraBeforeScreen: Boolean = false

    /** Удалённые кандидаты, ждущие удалённого описания, к которому они подойдут. */
    private val pendingCandidates = ArrayList<IceCandidate>()

    internal val heldLocal = ArrayList<String>()

    internal val session = AtomicInteger(0)

    /** Настройки качества звонка. */
    internal val quality: CallQualitySettings = CallQualitySettings.of(context)

    private val path = PathTracker()

    /** Итог звонка. */
    @Volatile
    var summary: CallSummary = CallSummary()
        private set

    /** Сколько удалённых кандидатов применено к соединению. */
    private val remoteCandidates = AtomicInteger(0)

    /** Отправлен ли собеседнику запрос качества. */
    private var qualityAnnounced = false

    private val negotiation = Mutex()

    init {
        scope.launch(serial) {
            quality.state
                .drop(1) // текущее значение пропускаем, реагируем только на изменения
                .collect(QualityCollector(this@CallMedia))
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
                    // The drills act through the key check's debug flags.
                    "bump", "flood" -> CallKeyCheckDebug.flipFingerprint = true
                    "desmear", "smear" -> Unit
                    "cracked" -> CallKeyCheckDebug.wrongReveal = true
                    "clear" -> { CallKeyCheckDebug.flipFingerprint = false; CallKeyCheckDebug.wrongReveal = false }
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
        if (!WebRtcCore.iceFresh(aheadMs = 90_000L)) scope.launch {
            WebRtcCore.iceServers(api, aheadMs = 90_000L)
        }
    }

    /**
     * Media signals of the current peer (camera, screen share, asked video height), handed in by
     * [SocketClient.addHandler] while the socket is connected and an account is set.
     */
    fun onSignal(event: CallEvent) {
        val from = when (event) {
            is CallEvent.Camera -> event.from
            is CallEvent.Screen -> event.from
            is CallEvent.Quality -> event.from
            else -> return
        }
        if (from == null || from != peerId) return
        when (event) {
            is CallEvent.Camera -> setRemoteCamera(event.on)
            is CallEvent.Screen -> setRemoteScreen(event.on)
            is CallEvent.Quality -> setAskedHeight(event.maxHeight)
            else -> Unit
        }
    }

    /** Заранее запрошенный direct-ответ для пира. */
    private class DirectAhead(
        val peerId: String,
        val at: Long,
        val answer: Deferred<WebRtcCore.DirectAnswer>,
    )


    /** Claims the parked answer if it belongs to this peer and is younger than 90 s;
     *  falls back to a fresh query when there is none or its source is Unread. */
    suspend fun directAllowed(peerId: String): WebRtcCore.DirectAnswer {
        val ahead = directAhead
        // Cleared before the checks, so a parked answer is used at most once, and one for another
        // peer or older than 90 s is dropped.
        directAhead = null
        val parked = ahead?.takeIf {
            it.peerId == peerId && System.currentTimeMillis() - it.at < 90_000L
        }
        if (parked != null) {
            // Waits for the early request to finish rather than starting a second query.
            val resolved = parked.answer.await()
            if (resolved.source != WebRtcCore.DirectSource.Unread) return resolved
        }
        return WebRtcCore.direct(api, peerId)
    }

    /**
     * Audio is always required; the camera only for video.
     */
    fun hasPermissions(video: Boolean): Boolean = hasPermissions(Manifest.permission.RECORD_AUDIO) &&
        (!video || hasPermissions(Manifest.permission.CAMERA))

    private fun hasPermissions(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
  enum class Prepared { Ready, Failed, NoRelay }

  /**
   * Готовит соединение для звонка с [targetUserId]: берёт ICE-сервера, создаёт
   * PeerConnection и добавляет свои треки.
   */
  suspend fun prepare(
    targetUserId: String,
    video: Boolean,
    holdLocalCandidates: Boolean,
    remoteVideo: Boolean,
  ): Prepared {
    // Captured before any suspension; a changed value at 101 or 109 means another call has
    // started, and this result is dropped.
    val mySession = session.get()
    // The direct-path probe runs alongside the ICE fetch. coroutineScope waits for both, and a
    // failure in either cancels the other.
    val (prefetchedIce, direct) = coroutineScope {
      val directDeferred = async { prepareDirect(this@CallMedia, targetUserId) }
      val iceServers = WebRtcCore.iceServersForCall(api)
      iceServers to directDeferred.await()
    }
    var ice = prefetchedIce
    // Refetch once, with force, only when the call must go through a server and the list has no
    // TURN entry.
    if (!direct.direct && !WebRtcCore.hasTurn(ice)) {
      android.util.Log.w("CallMedia", "только через сервер, а ретранслятора нет — запрашиваю список ещё раз")
      timeline?.note("только через сервер: нет ретранслятора — запрашиваю ещё раз", trouble = true)
      ice = WebRtcCore.iceServers(api, force = true, attempts = 1)
    }
    if (session.get() != mySession) return Prepared.Failed
    // Any list still lacking TURN ends here, whether or not a direct path is allowed.
    if (!WebRtcCore.hasTurn(ice)) {
      android.util.Log.w("CallMedia", "только через сервер: ретранслятора так и нет — звонок не соединится")
      timeline?.note("только через сервер: ретранслятора нет", trouble = true)
      return Prepared.NoRelay
    }

    // Runs on the single serial thread, so connection setup and track adding never interleave with
    // other serial work.
    val ready = withContext(serial) serial@{
      // Checked again because a queued block can start after the session has moved on.
      if (session.get() != mySession) return@serial false
      _remoteCameraOn.value = remoteVideo
      // An earlier connection on this CallMedia is released before a new one is created.
      if (connection != null) releaseNow(keepCandidates = true)
      val cfg = PeerConnection.RTCConfiguration(ice).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Candidates keep being gathered after the first round, for example when the network
        // changes.
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        // MAXBUNDLE with REQUIRE keeps audio, video and RTCP on one transport.
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
      }
      WebRtcCore.applyDirectRule(cfg, direct.direct)
      android.util.Log.i(
        "CallMedia",
        if (direct.direct) "прямое соединение можно" else "только через сервер (правило «прямое соединение»)",
      )
      if (direct.source == WebRtcCore.DirectSource.Unread) {
        timeline?.note("только через сервер: правило не прочитано", trouble = true)
      }
      val f = WebRtcCore.factory(context)
      // A null here leaves the fields below untouched and yields Failed.
      val connection = f.createPeerConnection(cfg, Observer(targetUserId, mySession)) ?: return@serial false
      this@CallMedia.connection = connection
      currentConfig = cfg
      relayAvailable = WebRtcCore.hasTurn(ice)
      restartOfferAt = 0L
      relayTriedAt = 0L
      // Per-call counters and stats start from zero, so nothing from a previous call leaks into
      // this one.
      remoteCandidates.set(0)
      path.reset()
      worstJitterMs = 0.0
      totalAudioLost = 0L
      totalAudioGot = 0L
      summary = CallSummary(relayAvailable = relayAvailable)
      _ice.value = null
      _linkPath.value = null
      this@CallMedia.peerId = targetUserId
      this@CallMedia.holdLocal = holdLocalCandidates
      addLocalTracks(f, connection, video)
      startAdaptation()
      true
    }
    return if (ready) Prepared.Ready else Prepared.Failed
  }

  /** В serial: добавляет один аудио-трек и видео-трек с [addVideoTrack]. */
  private fun addLocalTracks(f: PeerConnectionFactory, pc: PeerConnection, camera: Boolean) {
    val source = f.createAudioSource(MediaConstraints())
    audioSource = source
    val audio = f.createAudioTrack("audio", source)
    // Audio and video use the same stream id, "stream".
    pc.addTrack(audio, listOf("stream"))
    localAudio = audio
    addVideoTrack(f, pc, camera)
    if (camera) startCamera()
  }

  /** Видео-трек добавляется всегда; без камеры он просто выключен. */
  private fun addVideoTrack(f: PeerConnectionFactory, pc: PeerConnection, camera: Boolean) {
    // false is isScreencast: a camera source, not a screen share.
    val src = f.createVideoSource(false)
    videoSource = src
    val track = f.createVideoTrack("video", src)
    track.setEnabled(camera)
    pc.addTrack(track, listOf("stream"))
    _localVideoTrack.value = track
    localVideo = track
  }

    private fun startCamera() {
        val source = videoSource ?: return
        val enumerator = Camera2Enumerator(context)
        // Сначала фронтальная камера, иначе первая попавшаяся.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return
        val cap = enumerator.createCapturer(name, null) ?: return
        // This is false when no front camera exists and the fallback device was chosen.
        _frontCamera.value = enumerator.isFrontFacing(name)
        val helper = SurfaceTextureHelper.create("capture", eglContext)
        cap.initialize(helper, context, source.capturerObserver)
        // The capturer and helper are kept even when capture failed to start. Only _cameraOn
        // reports the failure.
        val ok = beginCapture(cap)
        capturer = cap
        surfaceHelper = helper
        _cameraOn.value = ok
    }

    /** Запускает захват с текущим потолком качества и запоминает его высоту. */
    private fun beginCapture(cap: VideoCapturer, note: String = "камера не включилась"): Boolean {
        val sendCap = quality.sendCap()
        // The height is stored even if startCapture then fails.
        captureHeight = sendCap.height
        val ok = runCatching {
            cap.startCapture(sendCap.width, sendCap.height, sendCap.fps)
        }.onFailure {
            Log.w("CallMedia", "$note: ${it.message}")
        }.isSuccess
        return ok
    }

    /** Включает адаптацию для этого звонка: замер сети раз в две секунды. */
    private fun startAdaptation() {
        val pc = connection ?: return
        prioritizeAudio(pc)
        videoPolicy = AdaptiveVideoPolicy(
            rungs = quality.rungs(askedHeight),
            autoReduce = quality.state.value.autoReduce,
        )
        // With both counters at zero, the first tick treats every packet counted so far as that
        // tick's delta.
        lastAudioLost = 0
        lastAudioGot = 0
        // The starting rung is applied right away instead of waiting two seconds for the first
        // sample.
        applyRung()
        val mine = session.get()
        // Cancelling first keeps at most one sampling loop per CallMedia.
        adaptJob?.cancel()
        adaptJob = scope.launch(serial) {
            while (isActive) {
                delay(2_000)
                // A changed session number means another call began, so this loop ends instead of
                // sampling the new connection for the old call.
                if (session.get() != mine) break
                sampleNetwork(mine)
            }
        }
    }

    /** Гасит адаптацию. */
    private fun stopAdaptation() {
        adaptJob?.cancel()
        adaptJob = null
        videoPolicy = null
        captureHeight = 0
        lastAudioLost = 0
        lastAudioGot = 0
    }

    /**
     * Настройки качества сменились — обновить лесенку и применить
     * текущую ступень.
     */
    fun qualityChanged() {
        // The request is sent before the policy check, so it goes out even while adaptation is
        // off.
        if (qualityAnnounced) sendQualityRequest()
        val policy = videoPolicy ?: return
        policy.autoReduce = quality.state.value.autoReduce
        policy.recap(quality.rungs(askedHeight))
        // Перезапускаем захват камеры под новый потолок; при показе экрана не трогаем.
        capturer?.let { existing ->
            if (_cameraOn.value && !_screenOn.value) {
                val sendCap = quality.sendCap()
                captureHeight = sendCap.height
                runCatching { existing.changeCaptureFormat(sendCap.width, sendCap.height, sendCap.fps) }
                    .onFailure { Log.w("CallMedia", "формат камеры не сменился: ${it.message}") }
            }
        }
        applyRung()
    }

    /** Накатывает текущую ступень на видео-отправители. */
    fun applyRung() {
        val pc = connection ?: return
        val rung = videoPolicy?.current ?: return
        // При показе экрана разрешение не уменьшаем, только битрейт и частоту.
        tuneVideo(pc, rung, if (_screenOn.value) 0 else captureHeight)
    }

    /**
     * Поднимает приоритет аудио-отправителей в сети и по битрейту.
     * Ошибку только логируем: звонок от неё не рвётся.
     */
    private fun prioritizeAudio(pc: PeerConnection) {
        for (sender in pc.senders) {
            if (sender.track()?.kind() != MediaStreamTrack.AUDIO_TRACK_KIND) continue
            val parameters = sender.parameters ?: continue
            // A sender with no encodings has nothing to set and is skipped.
            if (parameters.encodings.isEmpty()) continue
            for (encoding in parameters.encodings) {
                encoding.networkPriority = 3
                encoding.bitratePriority = 4.0
            }
            runCatching { sender.setParameters(parameters) }
                .onFailure { Log.w("CallMedia", "приоритет голосу не выставлен: ${it.message}") }
        }
    }

    /**
     * Выставляет на видео-отправителях потолок битрейта и частоты кадров
     * и коэффициент уменьшения разрешения под ступень. На ступени
     * «только звук» видео выключается. [fromHeight] — высота захвата,
     * 0 — разрешение не уменьшать.
     */
    private fun tuneVideo(pc: PeerConnection, rung: VideoRung, fromHeight: Int) {
        for (sender in pc.senders) {
            if (sender.track()?.kind() != MediaStreamTrack.VIDEO_TRACK_KIND) continue
            val parameters = sender.parameters ?: continue
            if (parameters.encodings.isEmpty()) continue
            parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            for (encoding in parameters.encodings) {
                // Video priorities stay below the audio ones set in prioritizeAudio (3 and 4.0),
                // so audio wins when bandwidth is short.
                encoding.networkPriority = 1
                encoding.bitratePriority = 1.0
                if (rung.audioOnly) {
                    encoding.active = false
                } else {
                    encoding.active = true
                    encoding.maxBitrateBps = rung.maxBitrate
                    encoding.maxFramerate = rung.fps
                    encoding.scaleResolutionDownBy = if (fromHeight > 0) {
                        // Capture at 720 with a 360 rung gives a factor of 2.0. A rung taller than
                        // the capture is clamped to 1.0, so video is never scaled up.
                        maxOf(1.0, fromHeight.toDouble() / rung.height)
                    } else {
                        1.0
                    }
                }
            }
            runCatching { sender.setParameters(parameters) }
                .onFailure { Log.w("CallMedia", "потолок видео не выставлен: ${it.message}") }
        }
    }

    /** Снимает статистику соединения и передаёт её на serial. */
    private fun sampleNetwork(mine: Int) {
        val pc = connection ?: return
        pc.getStats { rawReport ->
            val totals = readStats(rawReport)
            val pathSample = runCatching {
                val records = rawReport.statsMap.values.map { entry ->
                    StatRecord(entry.id, entry.type, entry.members)
                }
                CallPathReader.read(records)
            }.getOrNull()
            // Дальше — на serial, и только если звонок тот же.
            scope.launch(serial) {
                if (session.get() == mine) {
                    notePath(pathSample, totals)
                    adapt(totals)
                }
            }
        }
    }

    internal fun notePath(sample: PathSample?, totals: Totals) {
        totalAudioLost = totals.audioLost
        totalAudioGot = totals.audioGot
        // worstJitterMs is only ever raised here, so it keeps the peak across all samples.
        if (totals.jitterMs > worstJitterMs) worstJitterMs = totals.jitterMs
        // Путь показываем только при установленном соединении.
        val linked = _link.value == PeerConnection.PeerConnectionState.CONNECTED
        // feed is called only while connected and with a sample, because of short-circuit
        // evaluation.
        if (linked && sample != null && path.feed(sample)) {
            // Смена пути попадает в хронику звонка.
            timeline?.note(
                if (sample.kind == CallLinkPath.Kind.Relay) "путь: через сервер"
                else "путь: напрямую",
            )
        }
        _linkPath.value = if (linked) path.shown else null

        val bothLoss = totalAudioLost
        val bothGot = totalAudioGot
        val bothAudio = bothLoss + bothGot
        summary = CallSummary(
            path = path.last?.label,
            relayProtocol = path.last?.relayProtocol,
            worstRttMs = path.worstRttMs,
            medianRttMs = path.medianRttMs(),
            worstJitterMs = worstJitterMs,
            lossPercent = if (bothAudio > 0) bothLoss.toDouble() / bothAudio * 100 else 0.0,
            relayAvailable = relayAvailable,
        )
    }

    fun callSummary(): CallSummary? = summary

    fun remoteCandidateCount(): Int = remoteCandidates.get()

    /** Локальное и удалённое описание сессии (SDP) для диагностики; читается на serial. */
    suspend fun descriptions(): Pair<String?, String?> = withContext(serial) {
        // Without a connection both descriptions are null.
        val pc = connection ?: return@withContext null to null
        pc.localDescription?.description to pc.remoteDescription?.description
    }

    /**
     * Один такт адаптации: передаёт замер политике и, если ступень
     * сменилась, применяет её к отправителю.
     */
    internal fun adapt(totals: Totals) {
        val policy = videoPolicy ?: return
        // With neither camera nor screen sending, the tick returns before storing the counters.
        // The first tick after video resumes therefore measures loss over the whole pause.
        if (!_cameraOn.value && !_screenOn.value) return
        // Потери аудио считаем по приросту суммарных счётчиков с прошлого такта.
        val dLost = maxOf(0L, totals.audioLost - lastAudioLost)
        val dGot = maxOf(0L, totals.audioGot - lastAudioGot)
        lastAudioLost = totals.audioLost
        lastAudioGot = totals.audioGot
        val deltaTotal = dLost + dGot
        // This is a fraction from 0 to 1, not a percent. With dLost 4 and dGot 196 it is 4/200 =
        // 0.02, which becomes 2% once multiplied by 100 below. With no packets in the tick it is
        // 0.
        val audioLossPct = if (deltaTotal > 0) dLost.toDouble() / deltaTotal else 0.0

        val before = policy.current
        // Берём худшую из потерь: аудио за такт или удалённого видео.
        val transitioned = policy.feed(
            NetworkSample(
                rttMs = totals.rttMs,
                lossPercent = 100.0 * maxOf(audioLossPct, totals.remoteVideoLoss),
                jitterMs = totals.jitterMs,
                outgoingKbps = totals.outgoingKbps,
            ),
        )
        if (transitioned) {
            val before = before.label
            val after = policy.current.label
            val rtt = totals.rttMs.toInt()
            // -1 is logged when the outgoing bitrate is unknown.
            val kbit = totals.outgoingKbps?.toInt() ?: -1
            Log.i("CallMedia", "видео: $before → $after (задержка $rtt мс, полоса $kbit кбит/с)")
            applyRung()
        }
    }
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
            if (pc != null && pc.remoteDescription != null && fitsRemote(pc, c)) {
                pc.addIceCandidate(c)
                remoteCandidates.incrementAndGet()
            } else if (pendingCandidates.size < 200) pendingCandidates.add(c)
        }
    }

    private fun flushPendingCandidates(pc: PeerConnection) {
        if (pc.remoteDescription == null) return
        // Candidates that don't fit the current remote description are kept, not dropped, for a
        // later description to pick up.
        val (usable, later) = pendingCandidates.partition {
            fitsRemote(pc, it)
        }
        pendingCandidates.clear()
        pendingCandidates.addAll(later)
        usable.forEach { pc.addIceCandidate(it) }
        remoteCandidates.addAndGet(usable.size)
    }

    /** Годится ли кандидат к удалённому описанию соединения. */
    private fun fitsRemote(pc: PeerConnection, c: IceCandidate): Boolean =
        candidateFits(c.sdp, pc.remoteDescription?.description)

    /** Отпускает удержанные свои кандидаты, если удержание включено. */
    fun releaseLocalCandidates() {
        scope.launch(serial) {
            if (!holdLocal) return@launch
            sendHeldLocal()
        }
    }

    private fun sendHeldLocal() {
        holdLocal = false
        // The list is cleared even when peerId is null, so held candidates are then lost.
        peerId?.let { id -> heldLocal.forEach { socket.sendIceCandidate(id, it) } }
        heldLocal.clear()
    }

    suspend fun restartIce(): RestartResult = negotiate(RestartResult.Failed) {
        val pc = connection ?: return@negotiate RestartResult.Failed
        val id = peerId ?: return@negotiate RestartResult.Failed

        // Переустановку собираем только из устойчивого состояния. Исключение — своё
        // предложение, оставшееся без ответа дольше RESTART_TIMEOUT_MS: его откатываем.
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            val waited = System.currentTimeMillis() - restartOfferAt
            // Only our own offer can be stuck. restartOfferAt stays 0 until an offer is sent, so a
            // remote offer or a first run always gives Busy. An offer sent at t counts as stuck
            // from t+3001 ms.
            val stuck = pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
                restartOfferAt > 0 && waited > RESTART_TIMEOUT_MS
            if (!stuck) return@negotiate RestartResult.Busy
            val set = awaitSet { o ->
                pc.setLocalDescription(o, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            }
            // The await suspends, so the call may have been replaced meanwhile. Nothing is applied
            // to a connection that is no longer current.
            if (!set || connection != pc) return@negotiate RestartResult.Failed
            Log.i(TAG, "ответа на прошлое предложение нет ${waited / 1000} с — отменил его")
            timeline?.note("откатил неотвеченную переустановку", true)
        }

        // Новые свои кандидаты придерживаем, пока предложение не установлено.
        holdLocal = true
        pc.restartIce()
        val offer = awaitCreate { o -> pc.createOffer(o, MediaConstraints()) }
        val set = if (offer != null && connection == pc) awaitSet { o -> pc.setLocalDescription(o, offer) } else false
        if (connection != pc) return@negotiate RestartResult.Failed
        if (set && offer != null) {
            socket.renegotiate(id, sdpToJson(offer))
            // The stuck check above measures from this time, so it is set only after the offer has
            // gone out.
            restartOfferAt = System.currentTimeMillis()
            onDescription?.invoke(true, offer.description)
        }
        // Удержанные кандидаты отправляем при любом исходе.
        sendHeldLocal()
        if (set) RestartResult.Sent else RestartResult.Failed
    }

    /**
     * Подставляет в идущее соединение серверы с ретранслятором, если их там ещё нет.
     * Попытка не чаще раза в [RELAY_RETRY_MS].
     *
     * Возвращает true, если ретранслятор подставлен.
     */
    suspend fun ensureRelay(): Boolean {
        // The throttle check and the timestamp happen together on serial, and the timestamp is set
        // before fetching, so a failed fetch also counts. A try at 0 blocks the next one until
        // 10000 ms.
        val cfg = withContext(serial) {
            val current = currentConfig ?: return@withContext null
            if (WebRtcCore.hasTurn(current.iceServers)) return@withContext null
            val now = System.currentTimeMillis()
            if (now - relayTriedAt < RELAY_RETRY_MS) return@withContext null
            relayTriedAt = now
            current
        }
        cfg ?: return false

        val fetched = WebRtcCore.iceServers(api, true)
        if (!WebRtcCore.hasTurn(fetched)) return false

        return withContext(serial) {
            val pc = connection ?: return@withContext false
            // Звонок могло снести, пока шёл поход за данными.
            if (currentConfig !== cfg) return@withContext false
            // This changes the shared config in place, so currentConfig now lists the fetched
            // servers and later calls stop at the hasTurn check, whether or not setConfiguration
            // succeeds.
            cfg.iceServers = fetched
            // A throw counts as failure, and relayAvailable stays false.
            val ok = try { pc.setConfiguration(cfg) } catch (e: Throwable) { false }
            if (ok) {
                relayAvailable = true
                summary = summary.copy(relayAvailable = true)
                Log.i(TAG, "соединению дан ретранслятор")
                timeline?.note("ретранслятор получен")
            }
            ok
        }
    }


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


    fun setMuted(value: Boolean) {
        scope.launch(serial) {
            // Repeating the current value does nothing, so the track is not switched again and the
            // flow does not change.
            if (_muted.value == value) return@launch
            localAudio?.setEnabled(!value)
            _muted.value = value
        }
    }

    fun toggleCamera() {
        scope.launch(serial) {
            // While the screen is shared it owns the video source; the camera stays off until sharing ends.
            if (_screenOn.value) return@launch
            val video = localVideo ?: return@launch
            val turnOn = !_cameraOn.value

            if (!turnOn) {
                // A failure to stop capture is only logged; the camera is still marked off and the
                // preview is still hidden.
                try { capturer?.stopCapture() } catch (t: Throwable) {
                    Log.w(TAG, "камера не остановилась: ${t.message}")
                }
                withContext(Dispatchers.Main.immediate) { hideCameraPreview() }

                // Трек мог смениться, пока шёл переход на главный поток.
                if (localVideo != video) return@launch
            } else {
                withContext(Dispatchers.Main.immediate) { showCameraPreview() }

                // Трек мог смениться, пока шёл переход на главный поток.
                if (localVideo != video) return@launch

                // opened is whatever _cameraOn holds after startCamera returns; an existing
                // capturer is restarted through beginCapture instead.
                val opened = if (capturer == null) {
                    // Камеры ещё не было — открываем её заново.
                    startCamera(); _cameraOn.value
                } else capturer?.let { beginCapture(it) } ?: false

                // On failure this returns before the track or _cameraOn change, so the camera
                // stays reported as off and the peer is not told.
                if (!opened) {
                    withContext(Dispatchers.Main.immediate) { cameraStartFailed() }
                    return@launch
                }
            }

            video.setEnabled(turnOn)
            _cameraOn.value = turnOn
            applyRung()
            peerId?.let { socket.callCamera(it, turnOn) }
        }
    }

    /** The self-view follows [cameraOn]; these only mark the switch in the call timeline. */
    private fun showCameraPreview() { timeline?.note("камера: вкл") }

    private fun hideCameraPreview() { timeline?.note("камера: выкл") }

    /** The camera did not open: the call stays without video, and the timeline says why. */
    private fun cameraStartFailed() {
        Log.w(TAG, "камера не открылась")
        timeline?.note("камера не открылась", true)
    }

    fun switchCamera() {
        scope.launch(serial) {
            if (!_cameraOn.value) return@launch
            (capturer as? CameraVideoCapturer)?.switchCamera(SwitchCameraHandler(this@CallMedia))
        }
    }

    /** Сообщает собеседнику текущее состояние камеры. */
    fun announceCamera() {
        scope.launch(serial) {
            val id = peerId ?: return@launch
            socket.callCamera(id, _cameraOn.value)
        }
    }

    /** Отправляет собеседнику запрос качества, если он уже известен. */
    fun announceQuality() {
        scope.launch(serial) {
            if (peerId == null) return@launch
            // The flag is set only once a peer is known; with no peer it stays false so a later
            // call can still send.
            qualityAnnounced = true
            sendQualityRequest()
        }
    }

    private fun sendQualityRequest() {
        val id = peerId ?: return
        socket.callQuality(id, quality.state.value.receiveCapHeight)
    }

    /** Высота кадра, запрошенная собеседником. */
    fun setAskedHeight(height: Int) {
        scope.launch(serial) { applyAskedHeight(this@CallMedia, height) }
    }

    /** Собеседник включил или выключил свою камеру. */
    fun setRemoteCamera(on: Boolean) { _remoteCameraOn.value = on }

    /** Собеседник включил или выключил показ экрана. */
    fun setRemoteScreen(on: Boolean) { _remoteScreenOn.value = on }

    /**
     * Просьба показать экран. Если показ уже идёт, он останавливается;
     * иначе запрашивается согласие на захват экрана.
     */
    fun requestScreenShare() {
        // This runs on the caller's thread, not the serial one; a second request acts as a toggle
        // and stops the share.
        if (_screenOn.value) {
            stopScreenShare()
            return
        }
        // Без видеотрека показывать экран некуда.
        if (_localVideoTrack.value == null) {
            _screenNotice.value = R.string.screenshare_failed
            return
        }
        _screenNotice.value = null
        // Cleared before every new prompt so a claim left from an earlier request does not carry
        // over.
        screenClaimed = false
        _screenRequest.value = true
    }

    /**
     * Ответ на запрос согласия: при отказе выводится уведомление,
     * при согласии запускается служба показа экрана.
     */
    fun onScreenPermission(permission: Intent?) {
        _screenRequest.value = false
        screenClaimed = false
        // A null intent means consent was refused.
        if (permission == null) {
            _screenNotice.value = R.string.screenshare_denied
            return
        }
        if (!ScreenShareService.start(context, permission, false)) {
            _screenNotice.value = R.string.screenshare_failed
        }
    }

    /**
     * Запускает показ экрана в локальный видеотрек. Включённая камера
     * перед этим останавливается; если захват экрана не начался,
     * камера возвращается.
     */
    override fun beginScreenShare(permission: Intent) {
        scope.launch(serial) {
            val source = videoSource
            val video = localVideo
            if (source == null || video == null) {
                Log.w(TAG, "показ экрана некуда девать — видеодорожки нет")
                abandonScreen(R.string.screenshare_failed)
                return@launch
            }
            // This is saved before the camera stops, so a failed screen start can bring the camera
            // back.
            cameraBeforeScreen = _cameraOn.value
            if (cameraBeforeScreen) {
                try { capturer?.stopCapture() } catch (t: Throwable) {
                    Log.w(TAG, "камера не остановилась: ${t.message}")
                }
                _cameraOn.value = false
            }
            // The callback runs when capture ends on its own, so the share is torn down as if the
            // user had stopped it.
            val started = screen.start(permission, source, eglContext) {
                stopScreenShare()
            }
            if (!started) {
                if (cameraBeforeScreen) restoreCamera()
                // Cleared after the restore so a later stop of the screen share does not restart
                // the camera.
                cameraBeforeScreen = false
                abandonScreen(R.string.screenshare_failed)
                return@launch
            }
            // The track is enabled even if the camera was off, since screen frames now go into it.
            video.setEnabled(true)
            _screenOn.value = true
            applyRung()
            announceScreen(true)
        }
    }

    /** Показ экрана не удалось запустить: запрос снимается, выводится уведомление. */
    override fun failScreenShare() {
        _screenRequest.value = false
        _screenNotice.value = R.string.screenshare_failed
    }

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
        val targetUserId: String,
        val mine: Int,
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

    /** Media objects taken off a dropped connection, disposed together later. */
    internal class Leftovers(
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

    internal class Totals {
        var audioLost = 0L
        var audioGot = 0L
        var rttMs = 0.0
        var jitterMs = 0.0
        var remoteVideoLoss = 0.0
        var outgoingKbps: Double? = null
    }


    private companion object {
        const val DEBUG_KEYCHECK_ACTION = "org.lorvavex.app.debug.KEYCHECK"

        const val DIRECT_AHEAD_MS = 90_000L

        const val MAX_PENDING = 200

        const val TAG = "CallMedia"
        const val SAMPLE_MS = 2_000L

        const val NEGOTIATION_MS = 10_000L
        const val ROLLBACK_AFTER_MS = 3_000L

        /** Наименьший промежуток между попытками подъёма ретранслятора. */
        const val RELAY_RETRY_MS = 10_000L

        /** Сколько ждём ответа на своё предложение, прежде чем считать его зависшим. */
        const val RESTART_TIMEOUT_MS = 3000L

        const val PRIORITY_LOW = 1

        const val PRIORITY_HIGH = 3
    }
}
