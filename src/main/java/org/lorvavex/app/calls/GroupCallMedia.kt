/*
 * Sends one local audio track and one local video track to each group-call participant over a
 * separate PeerConnection per user id, and publishes call, peer and screen-share state through
 * StateFlows. Signaling entry points (connect, answerOffer, acceptAnswer, retryOffer,
 * addRemoteCandidate) move their peer work onto the single-threaded serial dispatcher, which is
 * the only place the peers map, the candidate backlogs and the local tracks are changed. A session
 * counter, bumped by release, lets late results and observer callbacks from an earlier call be
 * dropped. Sending parameters for each peer come from the quality settings capped to the group
 * limits and from the height that peer asks for. Screen sharing takes over the same video source
 * as the camera and turns the camera back on when sharing ends.
 */
package org.lorvavex.app.calls

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.P2pCache
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.VideoCap
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.SurfaceTextureHelper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Медиа группового звонка: одно локальное аудио/видео раздаётся каждому
 * участнику через отдельный PeerConnection.
 *
 * Всё состояние пиров трогаем только на выделенном потоке [serial].
 */
@SuppressLint("MissingPermission")
class GroupCallMedia(
  private val context: Context,
  internal val api: Api,
  private val scope: CoroutineScope,
) : ScreenShareOwner {
  /**
   * A single worker thread runs the work, so coroutines launched here run one task at a time in
   * the order they were queued. While a coroutine is suspended, other queued tasks can run, which
   * is why methods recheck peer identity after each await.
   */
  private val serial = Executors.newSingleThreadExecutor { r -> Thread(r, "group-call-media") }.asCoroutineDispatcher()

  /** Маршрут звука звонка. */
  val audio = CallAudio(context)

  companion object {
    private const val TAG = "GroupCallMedia"

    /** Потолок захвата камеры в групповом звонке. */
    const val GROUP_CAPTURE_WIDTH = 640
    // Together with GROUP_CAPTURE_WIDTH this sets the 4:3 ratio that captureWidth uses to derive
    // width from the capture height.
    const val GROUP_CAPTURE_HEIGHT = 480
    // Upper limit for both the capture frame rate and each video encoding's maxFramerate.
    const val GROUP_CAPTURE_FPS = 24

    /** Сетевой приоритет: аудио выше видео. */
    private const val PRIORITY_HIGH = 3
    // Used as RtpParameters encoding networkPriority values in tune, with 3 for audio and 1 for
    // video.
    private const val PRIORITY_LOW = 1

    /** Предел отложенных ICE-кандидатов на одного участника. */
    private const val MAX_PENDING = 200

    /**
     * Высота отправки видео пиру: если пир ничего не просил (0 или меньше) —
     * высота захвата, иначе запрошенная, но не ниже 240 и не выше захвата.
     */
    fun sendHeight(askedHeight: Int, capHeight: Int = GROUP_CAPTURE_HEIGHT): Int =
      if (askedHeight <= 0) capHeight
      else minOf(maxOf(askedHeight, 240), capHeight)

    /** Потолок битрейта видео для высоты отправки. */
    fun bitrate(height: Int): Int = when {
      // For example, sendHeight(0) gives 480 and 1,200,000 bps; sendHeight(360) gives 700,000;
      // sendHeight(100) is raised to 240 and gets 350,000.
      height >= 480 -> 1_200_000
      height >= 360 -> 700_000
      else -> 350_000
    }
  }

  /** Соединение с одним участником. */
  internal class Peer(
    val connection: PeerConnection,
    val initiator: Boolean,
  ) {
    /** ICE-кандидаты, ждущие подходящего remote-описания. */
    val pending = ArrayList<IceCandidate>()
    /**
     * Set only after setRemoteDescription succeeds for this peer. Until then, incoming candidates
     * wait in pending.
     */
    var hasRemote = false

    /** Параметры отправки уже выставлены под этого пира. */
    var tuned = false

    /** Высота, которую просит пир, или 0 — без пожеланий. */
    var askedHeight = 0

    /** Повторный offer с перезапуском ICE уже отправлялся. */
    var retried = false
  }

  /**
   * Keyed by user id. It is only changed on serial, and a value is compared by identity after
   * awaits to detect that the peer was dropped or replaced meanwhile.
   */
  internal val peers = LinkedHashMap<String, Peer>()

  /**
   * Must be declared before capture, because property initializers run in order and groupCap reads
   * it.
   */
  private val quality = CallQualitySettings.of(context)

  /**
   * Current capture height and fps. It is recomputed in qualityChanged and read by tune,
   * beginCapture and captureWidth.
   */
  private var capture: VideoCap = groupCap()

  /**
   * drop(1) skips the value a StateFlow replays on subscription, so qualityChanged runs only on
   * real changes, and it runs on serial next to the peer work it changes.
   */
  init {
    // Смена настроек качества перестраивает захват и отправку.
    scope.launch(serial) { quality.state.drop(1).collect { qualityChanged() } }
    P2pCache.attach(context)
  }

  /** Кандидаты, пришедшие до создания пира. */
  private val earlyCandidates = LinkedHashMap<String, MutableList<IceCandidate>>()

  private suspend fun probeDirect(userId: String): Boolean =
    // An unread rule counts as "no": only an allowed direct path is taken.
    WebRtcCore.direct(api, userId).direct

  internal val screen = ScreenCapture(context)

  /** Счётчик сессий: ответы, пришедшие после [release], отбрасываются. */
  internal val session = AtomicInteger(0)

  /**
   * One EGL context shared by the camera SurfaceTextureHelper and screen capture.
   */
  val eglContext: EglBase.Context get() = WebRtcCore.eglContext

  /**
   * One track shared by every peer connection. It is created by the first connect and disposed
   * only in releaseNow.
   */
  internal var localVideo: VideoTrack? = null
  private var localAudio: AudioTrack? = null
  private var videoSource: VideoSource? = null
  private var audioSource: AudioSource? = null
  private var capturer: VideoCapturer? = null
  private var surfaceHelper: SurfaceTextureHelper? = null
  /**
   * Call mode from begin. It decides whether the camera starts on the first connect and whether
   * toggleCamera does anything.
   */
  private var video = false

  /**
   * Always replaced with a new map rather than changed in place, so collectors see each change.
   */
  internal val _remoteVideo = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
  val remoteVideo: StateFlow<Map<String, VideoTrack>> = _remoteVideo.asStateFlow()

  private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
  val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()
  private val _muted = MutableStateFlow(false)
  val muted: StateFlow<Boolean> = _muted.asStateFlow()
  private val _cameraOn = MutableStateFlow(false)
  val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()
  internal val _frontCamera = MutableStateFlow(true)
  val frontCamera: StateFlow<Boolean> = _frontCamera.asStateFlow()

  private val _screenOn = MutableStateFlow(false)
  val screenOn: StateFlow<Boolean> = _screenOn.asStateFlow()
  private val _screenRequest = MutableStateFlow(false)
  val screenRequest: StateFlow<Boolean> = _screenRequest.asStateFlow()
  private val _screenNotice = MutableStateFlow<Int?>(null)

  /** Строковый ресурс сообщения о показе экрана, или null. */
  val screenNotice: StateFlow<Int?> = _screenNotice.asStateFlow()

  /**
   * Snapshot of the peers keys, refreshed after every add and remove.
   */
  private val _peerIds = MutableStateFlow<Set<String>>(emptySet())
  val peerIds: StateFlow<Set<String>> = _peerIds.asStateFlow()

  /** Состояние соединения с каждым участником. */
  internal val _links = MutableStateFlow<Map<String, PeerConnection.PeerConnectionState>>(emptyMap())
  val links: StateFlow<Map<String, PeerConnection.PeerConnectionState>> = _links.asStateFlow()

  /** Получатель локальных ICE-кандидатов: (userId, JSON кандидата). */
  var onCandidate: ((String, String) -> Unit)? = null

  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED

  /** Есть ли разрешения на микрофон (и камеру для видео). */
  fun hasPermissions(video: Boolean): Boolean =
    hasPermission(Manifest.permission.RECORD_AUDIO) &&
        (!video || hasPermission(Manifest.permission.CAMERA))

  /** Начать звонок: режим видео и маршрут звука на громкую связь. */
  fun begin(video: Boolean) {
    // Queued on serial ahead of any later connect, so attachLocalMedia sees the video flag. The
    // audio route is set at once on the caller's thread.
    scope.launch(serial) {
      this@GroupCallMedia.video = video
      _cameraOn.value = video
    }
    audio.start(video)
    audio.setSpeaker(true)
  }

  /**
   * Создаёт соединение с участником. Для звонящего возвращает JSON
   * локального offer’а, иначе null.
   */
  suspend fun connect(userId: String, initiator: Boolean): String? {
    // Session at entry. If release runs during the network calls below, the check inside serial
    // returns null instead of creating a peer for a finished call.
    val s = session.get()
    // ICE-серверы и проверка прямого пути идут параллельно, вне [serial].
    val (transport, direct) = coroutineScope {
      // The direct-path probe and the ICE-server fetch run at the same time. Both finish before
      // the connection is built.
      val d = async { probeDirect(userId) }
      WebRtcCore.iceServers(api) to d.await()
    }
    return withContext(serial) {
      if (session.get() != s) return@withContext null
      // A second connect for the same user keeps the existing peer and returns null.
      if (peers.containsKey(userId)) return@withContext null
      val config = PeerConnection.RTCConfiguration(transport).apply {
        // Unified Plan is what lets attachLocalMedia use addTrack per connection. Continual
        // gathering keeps producing candidates, and they are passed on through onCandidate.
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        // One transport carries both audio and video, with RTP and RTCP multiplexed on it.
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
      }
      WebRtcCore.applyDirectRule(config, direct)
      Log.i(TAG, "соединение с $userId: " + if (direct) "прямое можно" else "только через сервер")
      val factory = WebRtcCore.factory(context)
      // The observer carries the session s, so its callbacks are ignored after release. A null
      // factory result returns null without registering a peer.
      val connection = factory.createPeerConnection(config, Observer(userId, s)) ?: return@withContext null
      val peer = Peer(connection, initiator)
      peers[userId] = peer
      _peerIds.value = peers.keys.toSet()
      // Кандидаты, пришедшие до создания пира, переносим в его очередь.
      earlyCandidates.remove(userId)?.let { peer.pending.addAll(it) }
      // Local tracks are added before createOffer, so the offer already contains the audio and
      // video sections.
      attachLocalMedia(factory, connection)
      // The answering side only prepares the connection here. Its answer is produced later in
      // answerOffer.
      if (!initiator) return@withContext null
      val offer = awaitCreate { connection.createOffer(it, constraints()) } ?: return@withContext null
      // While the offer was being created, serial may have run dropNow for this user. Comparing
      // identity stops a closed peer from getting a local description.
      if (peers[userId] != peer) return@withContext null  // пир уже закрыт
      if (!awaitSet { connection.setLocalDescription(it, offer) }) return@withContext null
      sdpToJson(offer)
    }
  }

  /** Принимает offer участника и возвращает JSON answer’а. */
  suspend fun answerOffer(userId: String, remoteOffer: String): String? = withContext(serial) {
    // Returns null when connect has not created this peer yet or it was already dropped.
    val peer = peers[userId] ?: return@withContext null
    val connection = peer.connection
    // Malformed offer JSON returns null without touching the connection.
    val offer = runCatching { jsonToSdp(remoteOffer) }.getOrNull() ?: return@withContext null
    if (!awaitSet { connection.setRemoteDescription(it, offer) }) return@withContext null
    if (peers[userId] != peer) return@withContext null  // пир уже закрыт
    // Marked only after the remote offer is applied. Flushing then adds the queued candidates that
    // match it.
    peer.hasRemote = true
    flushPending(peer)
    val answer = awaitCreate { connection.createAnswer(it, constraints()) } ?: return@withContext null
    if (peers[userId] != peer) return@withContext null
    if (!awaitSet { connection.setLocalDescription(it, answer) }) return@withContext null
    // Sending limits are applied once both descriptions are in place. On the offering side the
    // same step happens in acceptAnswer.
    tune(userId, peer)
    sdpToJson(answer)
  }

  /** Принимает answer участника. */
  suspend fun acceptAnswer(userId: String, remoteAnswer: String): Boolean = withContext(serial) {
    val peer = peers[userId] ?: return@withContext false
    val answer = runCatching { jsonToSdp(remoteAnswer) }.getOrNull() ?: return@withContext false
    // The result reports only whether the description was applied. Peer state is updated only if
    // the same peer is still registered.
    val set = awaitSet { peer.connection.setRemoteDescription(it, answer) }
    if (set && peers[userId] == peer) {
      peer.hasRemote = true
      flushPending(peer)
      tune(userId, peer)
    }
    set
  }

  /** Повторный offer участника — обрабатывается как [answerOffer]. */
  suspend fun renegotiate(userId: String, remoteOffer: String): String? =
    answerOffer(userId, remoteOffer)

  /**
   * Один раз для соединения, которое мы начинали: перезапуск ICE и новый
   * offer. Возвращает JSON offer’а или null.
   */
  suspend fun retryOffer(userId: String): String? = withContext(serial) {
    val peer = peers[userId] ?: return@withContext null
    // Only the side that made the first offer may retry, and only once per peer.
    if (!peer.initiator || peer.retried) return@withContext null
    val connection = peer.connection
    // A STABLE signaling state means no offer or answer is in flight, so a new offer can start.
    if (connection.signalingState() != PeerConnection.SignalingState.STABLE) return@withContext null
    // Set before any await, so a second retryOffer that runs on serial while this one is suspended
    // returns null.
    peer.retried = true
    connection.restartIce()
    val offer = awaitCreate { connection.createOffer(it, constraints()) } ?: return@withContext null
    if (peers[userId] != peer) return@withContext null
    if (!awaitSet { connection.setLocalDescription(it, offer) }) return@withContext null
    sdpToJson(offer)
  }

  fun addRemoteCandidate(userId: String, json: String) {
    // Parsed on the caller's thread. Invalid JSON drops the candidate. Missing fields take the
    // optString/optInt defaults.
    val candidate = runCatching {
      val o = JSONObject(json)
      IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
    }.getOrNull() ?: return
    scope.launch(serial) {
      val peer = peers[userId]
      if (peer == null) {
        // Пира ещё нет — кладём в ограниченный бэклог.
        val bucket = earlyCandidates.getOrPut(userId) { ArrayList() }
        // At most MAX_PENDING candidates are kept per user before the peer exists. Extra ones are
        // discarded.
        if (bucket.size < MAX_PENDING) bucket.add(candidate)
        return@launch
      }
      // Кандидат, подходящий к remote-описанию, добавляем сразу; иначе откладываем.
      if (peer.hasRemote && candidateFits(candidate.sdp, peer.connection.remoteDescription?.description)) {
        peer.connection.addIceCandidate(candidate)
      } else if (peer.pending.size < MAX_PENDING) {
        peer.pending.add(candidate)
      }
    }
  }

  /** Добавляет отложенные кандидаты, подходящие к remote-описанию. */
  private fun flushPending(peer: Peer) {
    // Without a remote description nothing is flushed, and the whole queue stays.
    val remote = peer.connection.remoteDescription?.description ?: return
    // Неподходящие остаются в очереди.
    val (fits, rest) = peer.pending.partition { candidateFits(it.sdp, remote) }
    peer.pending.clear()
    peer.pending.addAll(rest)
    fits.forEach { peer.connection.addIceCandidate(it) }
  }

  /** Запоминает высоту, которую просит участник, и перенастраивает отправку. */
  fun setAskedHeight(userId: String, height: Int) {
    scope.launch(serial) {
      val peer = peers[userId] ?: return@launch
      // Negative heights become 0, meaning no preference. For example, -5 gives the capture
      // height, and 1000 with a 480 capture gives 480.
      peer.askedHeight = height.coerceAtLeast(0)
      peer.tuned = false
      tune(userId, peer)
    }
  }

  /** Закрыть соединение с одним участником. */
  fun drop(userId: String) {
    // Queued on serial, so it runs after any signaling work already queued for this user.
    scope.launch(serial) { dropNow(userId) }
  }

  /** Закрыть соединения со всеми участниками. */
  fun dropAllPeers() {
    scope.launch(serial) {
      // Копия ключей: dropNow меняет peers.
      peers.keys.toList().forEach { dropNow(it) }
    }
  }

  /**
   * Also clears that user's early-candidate backlog. Errors from close and dispose are ignored so
   * the published maps are still cleaned up.
   */
  private fun dropNow(userId: String) {
    earlyCandidates.remove(userId)
    peers.remove(userId)?.let {
      runCatching { it.connection.close() }
      runCatching { it.connection.dispose() }
    }
    _remoteVideo.value -= userId
    _links.value -= userId
    _peerIds.value = peers.keys.toSet()
  }

  /**
   * When no audio track exists yet, only the flag changes. attachLocalMedia reads it when it
   * creates the track.
   */
  fun toggleMute() {
    scope.launch(serial) {
      val muted = !_muted.value
      localAudio?.setEnabled(!muted)
      _muted.value = muted
    }
  }

  /**
   * Needs video mode, the local track and a capturer. If capture fails to start, the camera state
   * is left unchanged.
   */
  fun toggleCamera() {
    scope.launch(serial) {
      if (!video) return@launch
      // While the screen is shared it owns the video source; the camera stays off until sharing ends.
      if (_screenOn.value) return@launch
      val track = localVideo ?: return@launch
      val cam = capturer ?: return@launch
      val on = !_cameraOn.value
      if (on) {
        if (!beginCapture(cam)) return@launch
      } else {
        runCatching { cam.stopCapture() }.onFailure { Log.w(TAG, "камера не остановилась: ${it.message}") }
      }
      track.setEnabled(on)
      _cameraOn.value = on
    }
  }

  /**
   * Works only while the camera is on. frontCamera is updated from the switch callback rather than
   * on serial.
   */
  fun switchCamera() {
    scope.launch(serial) {
      if (!_cameraOn.value) return@launch
      (capturer as? CameraVideoCapturer)
        ?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
          override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            _frontCamera.value = isFrontCamera
          }

          override fun onCameraSwitchError(errorDescription: String?) {}
        })
    }
  }

  /** Кнопка показа экрана: выключает показ или запрашивает разрешение. */
  fun requestScreenShare() {
    // Screen frames are fed into the existing video source, so sharing cannot start before a local
    // video track exists.
    if (_screenOn.value) return stopScreenShare()
    if (_localVideoTrack.value == null) {
      _screenNotice.value = org.lorvavex.app.R.string.screenshare_failed
      return
    }
    _screenNotice.value = null
    // Reset so exactly one caller can claim the new request through claimScreenRequest.
    screenClaimed = false
    _screenRequest.value = true
  }

  /** Результат запроса разрешения на захват экрана (null — отказ). */
  fun onScreenPermission(permission: Intent?) {
    // Only starts the service. Capture itself begins in beginScreenShare, the ScreenShareOwner
    // callback.
    _screenRequest.value = false
    screenClaimed = false
    if (permission == null) {
      _screenNotice.value = org.lorvavex.app.R.string.screenshare_denied
      return
    }
    if (!ScreenShareService.start(context, permission, true)) {
      _screenNotice.value = org.lorvavex.app.R.string.screenshare_failed
    }
  }

  /** Служба показа экрана запущена — начинаем захват экрана в видеодорожку. */
  override fun beginScreenShare(permission: Intent) {
    // Runs on serial because it stops the capturer and feeds the shared video source.
    scope.launch(serial) {
      val source = videoSource
      val track = localVideo
      if (source == null || track == null) {
        Log.w(TAG, "показ экрана некуда девать — видеодорожки нет")
        abandonScreen(org.lorvavex.app.R.string.screenshare_failed)
        return@launch
      }
      // Камеру на время показа останавливаем и запоминаем, была ли она включена.
      cameraBeforeScreen = _cameraOn.value
      if (cameraBeforeScreen) {
        runCatching { capturer?.stopCapture() }.onFailure { Log.w(TAG, "камера не остановилась: ${it.message}") }
        _cameraOn.value = false
      }
      // The lambda calls stopScreenShare when screen capture ends on its own. If start fails, the
      // camera is restored and a failure notice is set.
      if (!screen.start(permission, source, eglContext) { stopScreenShare() }) {
        if (cameraBeforeScreen) restoreCamera()
        cameraBeforeScreen = false
        abandonScreen(org.lorvavex.app.R.string.screenshare_failed)
        return@launch
      }
      // The track is enabled even when the camera was off, so the screen frames are sent.
      track.setEnabled(true)
      _screenOn.value = true
      onScreen?.invoke(true)
    }
  }

  /** Уведомление о включении/выключении показа экрана. */
  var onScreen: ((Boolean) -> Unit)? = null

  override fun failScreenShare() {
    _screenRequest.value = false
    _screenNotice.value = org.lorvavex.app.R.string.screenshare_failed
  }

  override fun stopScreenShare() {
    // Runs on Main.immediate, so the service stop happens right away when already on the main
    // thread. Clearing screenOn before queuing the serial work makes a second call do nothing
    // beyond stopping the service.
    scope.launch(Dispatchers.Main.immediate) {
      // Службу останавливаем всегда, даже если показ уже выключен.
      ScreenShareService.stop(context)
      if (!_screenOn.value) return@launch
      _screenOn.value = false
      scope.launch(serial) {
        screen.stop()
        // If the camera was on before sharing, capture restarts. Otherwise the track is disabled
        // so no video is sent.
        if (cameraBeforeScreen) restoreCamera() else localVideo?.setEnabled(false)
        cameraBeforeScreen = false
        onScreen?.invoke(false)
      }
    }
  }

  /** Запрос разрешения на показ экрана уже кем-то обработан. */
  @Volatile
  private var screenClaimed = false

  /** Забирает текущий запрос показа экрана; true только для первого вызова. */
  fun claimScreenRequest(): Boolean =
    if (screenClaimed) false else {
      // Returns true once per request, until requestScreenShare, onScreenPermission or release
      // resets the flag.
      screenClaimed = true
      true
    }

  fun clearScreenNotice() {
    _screenNotice.value = null
  }

  /**
   * Called on serial when sharing cannot start. It leaves a notice for the UI and stops the
   * service.
   */
  private fun abandonScreen(reason: Int) {
    screen.stop()
    _screenOn.value = false
    _screenNotice.value = reason
    ScreenShareService.stop(context)
  }

  /** Была ли камера включена до начала показа экрана. */
  internal var cameraBeforeScreen = false

  /** Снова включает камеру после показа экрана. */
  internal fun restoreCamera() {
    // The track and cameraOn follow whether capture actually restarted. Without a capturer nothing
    // changes.
    val cam = capturer ?: return
    val on = beginCapture(cam, "камера не вернулась после показа")
    localVideo?.setEnabled(on)
    _cameraOn.value = on
  }

  /** Завершение звонка: сброс состояния и освобождение всех ресурсов. */
  fun release() {
    // The session is bumped before anything else, so connect results and observer callbacks still
    // in flight are discarded. Published flows are cleared right away, and disposal waits on
    // serial behind tasks already queued.
    audio.stop()
    session.incrementAndGet()
    _remoteVideo.value = emptyMap()
    _localVideoTrack.value = null
    _links.value = emptyMap()
    _peerIds.value = emptySet()
    _screenOn.value = false
    _screenRequest.value = false
    _screenNotice.value = null
    screenClaimed = false
    ScreenShareService.stop(context)
    scope.launch(serial) { releaseNow() }
  }

  /** Закрыть всех пиров и общий захват — на [serial]. */
  private fun releaseNow() {
    // The capturer stops before the sources it feeds are disposed, and peers close before the
    // shared tracks are disposed. Flags go back to their defaults so a later begin starts fresh.
    screen.stop()
    cameraBeforeScreen = false
    runCatching { capturer?.stopCapture() }
    runCatching { capturer?.dispose() }
    peers.values.forEach {
      runCatching { it.connection.close() }
      runCatching { it.connection.dispose() }
    }
    peers.clear()
    earlyCandidates.clear()
    _peerIds.value = emptySet()
    runCatching { localVideo?.dispose() }
    runCatching { localAudio?.dispose() }
    runCatching { videoSource?.dispose() }
    runCatching { audioSource?.dispose() }
    runCatching { surfaceHelper?.dispose() }
    capturer = null
    surfaceHelper = null
    localVideo = null
    localAudio = null
    videoSource = null
    audioSource = null
    video = false
    _muted.value = false
    _cameraOn.value = false
    _frontCamera.value = true
  }

  // --------------------------------------------------------------------
  // Всё ниже вызывается только на [serial].

  private fun attachLocalMedia(factory: PeerConnectionFactory, pc: PeerConnection) {
    // The audio source and track are created once and added to every connection with the same
    // stream id.
    if (localAudio == null) {
      audioSource = factory.createAudioSource(MediaConstraints())
      localAudio = factory.createAudioTrack("audio", audioSource).apply {
        setEnabled(!_muted.value)
      }
    }
    localAudio?.let { pc.addTrack(it, listOf("stream")) }
    if (localVideo == null) createVideoTrack(factory)
    localVideo?.let { pc.addTrack(it, listOf("stream")) }
    // The camera starts only once, for the first connected peer in video mode.
    if (video && capturer == null) startCamera()
  }

  /**
   * Created even for audio-only calls, where it stays disabled, so screen sharing always has a
   * track to use.
   */
  private fun createVideoTrack(factory: PeerConnectionFactory) {
    videoSource = factory.createVideoSource(false)
    localVideo = factory.createVideoTrack("video", videoSource).apply {
      setEnabled(video)
    }
    _localVideoTrack.value = localVideo
  }

  /**
   * Prefers a front-facing camera, then the first device. With no camera, or no capturer from the
   * enumerator, it returns and capturer stays null.
   */
  private fun startCamera() {
    val source = videoSource ?: return
    val enumerator = Camera2Enumerator(context)
    val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
      ?: enumerator.deviceNames.firstOrNull()
      ?: return
    val cam = enumerator.createCapturer(device, null) ?: return
    _frontCamera.value = enumerator.isFrontFacing(device)
    val helper = SurfaceTextureHelper.create("group-capture", eglContext)
    cam.initialize(helper, context, source.capturerObserver)
    // The capturer is kept even if starting fails, so toggleCamera can try again. cameraOn shows
    // the outcome.
    val on = beginCapture(cam)
    capturer = cam
    surfaceHelper = helper
    _cameraOn.value = on
  }

  private fun constraints() = MediaConstraints().apply {
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
  }

  /**
   * Настраивает отправку пиру: аудио с высоким приоритетом, видео — под
   * высоту отправки ([sendHeight]) с потолком битрейта и кадров.
   */
  private fun tune(userId: String, peer: Peer) {
    // Example: askedHeight 360 with capture height 480 gives height 360, 700,000 bps and
    // scaleResolutionDownBy 480/360 ≈ 1.33. askedHeight 0 gives 480, 1,200,000 bps and a scale of
    // 1.0.
    val connection = peer.connection
    val height = sendHeight(peer.askedHeight, capture.height)
    connection.senders.forEach { sender ->
      val track = sender.track() ?: return@forEach
      val kind = track.kind() ?: return@forEach
      val params = sender.parameters ?: return@forEach
      // Senders without a track, kind, parameters or encodings are skipped and left unchanged.
      if (params.encodings.isEmpty()) return@forEach
      if (kind == "audio") {
        params.encodings.forEach {
          it.networkPriority = PRIORITY_HIGH
          it.bitratePriority = 4.0
        }
      } else {
        params.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        params.encodings.forEach {
          it.networkPriority = PRIORITY_LOW
          it.bitratePriority = 1.0
          it.maxFramerate = capture.fps
          it.maxBitrateBps = bitrate(height)
          // max keeps the factor at least 1.0, so video is only scaled down and never up.
          it.scaleResolutionDownBy = max(1.0, capture.height.toDouble() / height)
        }
      }
      // A failure is logged and the loop moves on to the next sender.
      runCatching { sender.setParameters(params) }
        .onFailure { Log.w(TAG, "потолок для $userId не выставлен: ${it.message}") }
    }
    // Set even if some setParameters calls failed.
    peer.tuned = true
  }

  /** Захват камеры по настройкам качества, но не выше групповых потолков. */
  private fun groupCap(): VideoCap {
    // For example, a quality setting of 720 at 30 fps is capped to 480 at 24 fps.
    val peerUp = quality.sendCap()
    return VideoCap(
      height = minOf(peerUp.height, GROUP_CAPTURE_HEIGHT),
      fps = minOf(peerUp.fps, GROUP_CAPTURE_FPS),
    )
  }

  /** Ширина захвата в пропорции 4:3, округлённая до чётной. */
  private val captureWidth get() = (capture.height * GROUP_CAPTURE_WIDTH / GROUP_CAPTURE_HEIGHT) / 2 * 2

  /**
   * Width is height*640/480 rounded down to an even number. For example, 360 gives 480, and 250
   * gives 332.
   */
  private fun beginCapture(cap: VideoCapturer, note: String = "камера не включилась"): Boolean =
    runCatching { cap.startCapture(captureWidth, capture.height, capture.fps) }
      .onFailure { Log.w(TAG, "$note: ${it.message}") }
      .isSuccess

  /** Настройки качества сменились — перезапуск захвата и перенастройка всех пиров. */
  internal fun qualityChanged() {
    // Runs on serial from the quality collector. The camera format changes live only while the
    // camera is capturing and no screen is shared; otherwise the new cap applies at the next
    // beginCapture.
    capture = groupCap()
    val cam = capturer
    if (cam != null && _cameraOn.value && !_screenOn.value) {
      runCatching { cam.changeCaptureFormat(captureWidth, capture.height, capture.fps) }
        .onFailure { Log.w(TAG, "формат камеры не сменился: ${it.message}") }
    }
    // Every peer is re-tuned so its bitrate, frame rate and scaling follow the new capture cap.
    peers.forEach { (id, peer) -> tune(id, peer) }
  }

  /**
   * An inner class, so callbacks can read session and peers. mine is the session current when the
   * connection was created. Callbacks arrive on WebRTC threads and move to serial before touching
   * state.
   */
  internal inner class Observer(
    val userId: String,
    val mine: Int,
  ) : SimplePeerConnectionObserver() {
    override fun onIceCandidate(candidate: IceCandidate) {
      // The JSON is built on the callback thread, with the same keys that addRemoteCandidate
      // reads.
      val data = JSONObject().apply {
        put("candidate", candidate.sdp)
        put("sdpMid", candidate.sdpMid)
        put("sdpMLineIndex", candidate.sdpMLineIndex)
      }.toString()
      scope.launch(serial) {
        // Candidates from a released session are not passed on.
        if (session.get() != mine) return@launch
        onCandidate?.invoke(userId, data)
      }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
      // Only video tracks are published. Other kinds of track are ignored here.
      val track = transceiver.receiver.track() as? VideoTrack ?: return
      scope.launch(serial) {
        if (session.get() != mine || !peers.containsKey(userId)) return@launch
        // A new track for the same user replaces the previous entry.
        _remoteVideo.value = (_remoteVideo.value - userId) + (userId to track)
      }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
      scope.launch(serial) {
        if (session.get() != mine || !peers.containsKey(userId)) return@launch
        // Updates come only while the peer is still registered, so a dropped user does not
        // reappear in links.
        _links.value = _links.value + (userId to state)
      }
    }
  }
}
