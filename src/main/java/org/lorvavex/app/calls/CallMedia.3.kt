package org.lorvavex.app.calls

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.Api
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Один звонок: локальные/удалённые медиа-треки и ICE-сервера.
 */
class CallMedia(
  internal val api: Api,
  private val context: Context,
) : ScreenShareOwner {

  /** Собственный CoroutineScope звонка. */
  internal val scope = CoroutineScope(SupervisorJob())
  /**
   * Один worker-тред на CallMedia. Создание PeerConnection и добавление
   * локальных треков идут на нём последовательно.
   */
  private val serial: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
    Thread(r, "callmedia-serial").apply { isDaemon = true }
  }.asCoroutineDispatcher()
  /** Номер текущего звонка: результат, пришедший уже для другого звонка,
   *  отбрасывается. */
  val session = AtomicInteger(0)

  private var peerId: String? = null

  private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
  private val _remoteCameraOn = MutableStateFlow(false)
  private val _ice = MutableStateFlow<PeerConnection.IceConnectionState?>(null)
  private val _linkPath = MutableStateFlow<CallLinkPath?>(null)

  private var videoSource: VideoSource? = null
  private var audioSource: AudioSource? = null
  private var localAudio: AudioTrack? = null
  var localVideo: VideoTrack? = null

  private var connection: PeerConnection? = null
  private var currentConfig: PeerConnection.RTCConfiguration? = null

  // Придерживать ли свои ICE-кандидаты.
  private var holdLocal = false
  @Volatile
  var relayAvailable = false
    private set
  private var relayTriedAt = 0L
  private var restartOfferAt = 0L
  @Volatile
  var timeline: CallTimeline? = null
  private var totalAudioGot = 0L
  private var totalAudioLost = 0L
  private var worstJitterMs = 0.0
  private val path = PathTracker()
  @Volatile
  private var summary = CallSummary(relayAvailable = false)
  private val remoteCandidates = AtomicInteger(0)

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
      val directDeferred = async { WebRtcCore.probeDirectPath(api, targetUserId) }
      val iceServers = WebRtcCore.iceServersForCall(api)
      iceServers to directDeferred.await()
    }
    var ice = prefetchedIce
    // Refetch once, with force, only when the call must go through a server and the list has no
    // TURN entry.
    if (!direct.direct && !WebRtcCore.hasTurn(ice)) {
      android.util.Log.w("CallMedia", "только через сервер, а ретранслятора нет — запрашиваю список ещё раз")
      timeline?.note("только через сервер: нет ретранслятора — запрашиваю ещё раз", warn = true)
      ice = WebRtcCore.iceServers(api, force = true, attempts = 1)
    }
    if (session.get() != mySession) return Prepared.Failed
    // Any list still lacking TURN ends here, whether or not a direct path is allowed.
    if (!WebRtcCore.hasTurn(ice)) {
      android.util.Log.w("CallMedia", "только через сервер: ретранслятора так и нет — звонок не соединится")
      timeline?.note("только через сервер: ретранслятора нет", warn = true)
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
        timeline?.note("только через сервер: правило не прочитано", warn = true)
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
}
