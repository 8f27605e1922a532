package org.lorvavex.app.calls

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.design.AdaptiveVideoPolicy
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.NetworkSample
import org.lorvavex.app.design.VideoRung
import org.webrtc.Camera2Enumerator
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class CallMedia(private val context: Context) : ScreenShareOwner {

    private companion object

    // Одна очередь для всей работы с WebRTC.
    private val serial: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable).apply {
            // A daemon thread does not keep the process from exiting.
            isDaemon = true
            name = "CallMedia"
        }
    }.asCoroutineDispatcher()

    /**
     * Thanks to SupervisorJob, a failed child coroutine does not cancel the scope or its other
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + serial)

    private val _cameraOn = MutableStateFlow(false)
    private val _screenOn = MutableStateFlow(false)
    private val _frontCamera = MutableStateFlow(true)
    private val _link = MutableStateFlow(PeerConnection.PeerConnectionState.NEW)

    // Путь соединения; показывается только при установленном соединении.
    private val _linkPath = MutableStateFlow<CallLinkPath?>(null)

    // Хроника звонка.
    @Volatile
    private var timeline: CallTimeline? = null

    // --- Адаптивное качество ---

    val quality = CallQualitySettings(context)

    // Запрошенная высота передачи; по ней строится лесенка качества.
    var askedHeight = 0

    // Высота, с которой запущен захват камеры; от неё считается
    // уменьшение разрешения.
    private var captureHeight = 0
    var videoPolicy: AdaptiveVideoPolicy? = null

    // Суммы аудио-пакетов на прошлом такте адаптации.
    private var lastAudioLost = 0L

    private var lastAudioGot = 0L

    // Если да — о смене качества сообщаем собеседнику.
    private var qualityAnnounced = false

    // --- Путь звонка ---

    private val path = PathTracker()

    // Суммы аудио-пакетов по последнему замеру.
    private var totalAudioLost = 0L

    private var totalAudioGot = 0L

    private var worstJitterMs = 0.0

    // Сводка по звонку, обновляется с каждым замером.
    @Volatile
    private var summary: CallSummary? = null

    @Volatile
    private var relayAvailable = false

    // Число полученных удалённых ICE-кандидатов.
    private val remoteCandidates = AtomicInteger(0)

    val session = AtomicInteger(0)

    private var connection: PeerConnection? = null

    private var videoSource: VideoSource? = null
    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    // Периодический замер сети для адаптации.
    private var adaptJob: Job? = null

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
            ladder = quality.rungs(askedHeight),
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
            if (_cameraOn.value && !_screenOn.value) beginCapture(existing)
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
                if (session.get() == mine) notePath(pathSample, totals)
            }
        }
    }

    fun notePath(sample: PathSample?, totals: Totals) {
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
            pathLabel = path.last?.label,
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
    fun adapt(totals: Totals) {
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
                packetLossPercent = 100.0 * maxOf(audioLossPct, totals.remoteVideoLoss),
                jitterMs = totals.jitterMs,
                outgoingBitrateKbps = totals.outgoingKbps,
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
}
