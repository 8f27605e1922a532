package org.lorvavex.app.calls

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.SocketClient
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class CallMedia : ScreenShareOwner {

    private var connection: PeerConnection? = null
    private var peerId: String? = null
    @Volatile var timeline: CallTimeline? = null
    @Volatile var onDescription: ((Boolean, String) -> Unit)? = null
    /** Удалённые кандидаты, ждущие удалённого описания, к которому они подойдут. */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /** Пока включено, свои кандидаты не отправляются, а копятся в [heldLocal]. */
    internal var holdLocal = false
    internal val heldLocal = mutableListOf<String>()
    /** Ретранслятор подставлен в соединение через [ensureRelay]. */
    @Volatile private var relayAvailable = false
    @Volatile private lateinit var summary: CallSummary
    /** Время последней попытки подъёма ретранслятора, чтобы не стучаться слишком часто. */
    private var relayTriedAt = 0L
    /** Время последнего предложения переустановки. Нужно, чтобы увидеть, что оно осталось без ответа. */
    private var restartOfferAt = 0L
    /** Сколько удалённых кандидатов применено к соединению. */
    private val remoteCandidates = AtomicInteger(0)
    private var currentConfig: PeerConnection.RTCConfiguration? = null
    private lateinit var scope: CoroutineScope
    private lateinit var serial: ExecutorCoroutineDispatcher
    internal lateinit var socket: SocketClient
    private lateinit var api: Api
    private companion object {
        const val TAG = "CallMedia"

        /** Сколько ждём ответа на своё предложение, прежде чем считать его зависшим. */
        const val RESTART_TIMEOUT_MS = 3000L

        /** Наименьший промежуток между попытками подъёма ретранслятора. */
        const val RELAY_RETRY_MS = 10000L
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

}
