package org.lorvavex.app.calls

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.P2pCache
import org.lorvavex.app.data.P2pDecision
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/**
 * Одна PeerConnectionFactory, один EGL-контекст и один список ICE-серверов на процесс.
 */
object WebRtcCore {

    private const val TAG = "WebRtcCore"

    /**
     * Попытки получить свежие ICE-серверы с сервера.
     */
    const val ICE_ATTEMPTS = 3
    const val ICE_RETRY_PAUSE_MS = 300L

    /**
     * Потолок ОДНОЙ попытки получить ICE.
     */
    const val ICE_ATTEMPT_MS = 4_000L

    /**
     * Сколько ждём ответа сервера, разрешено ли прямое соединение.
     */
    const val DIRECT_ASK_MS = 2_000L

    /**
     * Срок «свежести» списка без TURN: не «навсегда», чтобы плохой список не оставлял звонки без
     * реле надолго.
     */
    const val ICE_NO_TURN_FRESH_MS = 300_000L

    @Volatile
    private var factory: PeerConnectionFactory? = null
    /**
     * Created on first use. factory() touches it through eglContext, so the encoders and decoders
     * share this context.
     */
    private val eglBase: EglBase by lazy { EglBase.create() }
    private val iceLock = Mutex()

    // Отдельный скоуп для фоновой работы.
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    fun factory(context: Context): PeerConnectionFactory {
        // Under @Synchronized, initialize runs at most once per process, on the application
        // context.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        val created = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
        factory = created
        return created
    }

    val eglContext: EglBase.Context get() = eglBase.eglBaseContext

    // Список серверов держим вместе с моментами свежести ОДНОЙ записью, чтобы список и сроки
    // не разъехались при гонках. Кэш пишут и читают из разных потоков, поэтому volatile.
    @Volatile private var cache: IceCache? = null

    /** Свежий ли список с запасом [aheadMs] вперёд. */
    fun iceFresh(aheadMs: Long = 0L): Boolean {
        val c = cache ?: return false
        return IceRules.fresh(c.freshUntil, System.currentTimeMillis(), aheadMs)
    }

    private fun freshList(aheadMs: Long): List<PeerConnection.IceServer>? {
        val c = cache ?: return null
        return if (IceRules.fresh(c.freshUntil, System.currentTimeMillis(), aheadMs)) c.list else null
    }

    /**
     * Список для звонка, как решает [IceRules.forCall]:
     *
     *  - свежий → берём сразу;
     *  - не свежий, но не истёкший → берём СРАЗУ, а свежий забираем в фоне;
     *  - иначе → загружаем.
     */
    suspend fun iceServersForCall(api: Api): List<PeerConnection.IceServer> {
        // The cache is read once into a local, so the list and both timestamps come from the same
        // snapshot even if a refresh replaces it meanwhile.
        val c = cache
        return when (IceRules.forCall(c?.freshUntil, c?.validUntil, System.currentTimeMillis())) {
            IceRules.Use.Fresh -> c!!.list
            IceRules.Use.Stale -> {
                Log.i(TAG, "список серверов связи не свежий, но годен — звоним с ним, свежий заберём в фоне")
                // Fire-and-forget: the call doesn't wait for this, and errors are dropped. The
                // next call sees the result through cache.
                io.launch { runCatching { iceServers(api) } }
                c!!.list
            }
            IceRules.Use.Fetch -> iceServers(api)
        }
    }

    private fun getCachedIce(): List<PeerConnection.IceServer>? = cache?.list

    /** True, если среди серверов есть реле TURN (а не только STUN). */
    fun hasTurn(ice: List<PeerConnection.IceServer>?): Boolean =
        (ice ?: emptyList()).any { it.urls.any(IceRules::isTurn) }

    /**
     * ICE-серверы с сервера (STUN и, если настроен, TURN).
     *
     * Сериализованно через Mutex: иначе несколько корутин одновременно прошли бы проверку и
     * одновременно пошли бы за списком.
     *
     * [force] форсирует перезагрузку, даже если список свежий.
     *
     * [aheadMs] — учитывать, свеж ли список ещё столько времени вперёд.
     *
     * [attempts] — сколько раз попытаться получить список с TURN.
     */
    suspend fun iceServers(api: Api, force: Boolean = false, aheadMs: Long = 0L, attempts: Int = ICE_ATTEMPTS): List<PeerConnection.IceServer> {
        // Lock-free fast path. Only a fresh list returns here; everything else queues on iceLock.
        if (!force) freshList(aheadMs)?.let { return it }
        return iceLock.withLock {
            // Перепроверка под замком: пока ждали, другой вызов мог уже загрузить.
            if (!force) freshList(aheadMs)?.let { return it }

            var sawAnyList: List<PeerConnection.IceServer>? = null
            repeat(attempts) { i ->
                val serverDto = limited(ICE_ATTEMPT_MS) { api.iceServers().iceServers }
                // Entries without URLs are dropped. A missing username or credential becomes an
                // empty string.
                val ice = serverDto?.filter { it.urls.isNotEmpty() }?.map {
                    PeerConnection.IceServer.builder(it.urls)
                        .setUsername(it.username ?: "")
                        .setPassword(it.credential ?: "")
                        .createIceServer()
                }

                // A list only counts as good when it contains a TURN relay. Only then are its
                // freshness and validity taken from the usernames via IceRules.
                if (!ice.isNullOrEmpty()) {
                    if (hasTurn(ice)) {
                        val now = System.currentTimeMillis()
                        val users = ice.map { it.username }
                        val freshUntil = IceRules.freshUntil(users, now)
                        remember(ice, freshUntil, IceRules.validUntil(users, true, freshUntil, now))
                        return@withLock ice
                    }
                    // Список есть, но без релея — пробуем ещё.
                    Log.w(TAG, "в списке серверов связи нет ретранслятора — попытка ${i + 1} из $attempts")
                    // Keeps the last TURN-less list as a fallback in case no attempt brings a
                    // relay.
                    sawAnyList = ice
                } else {
                    Log.w(TAG, "серверы связи не пришли — попытка ${i + 1} из $attempts")
                }
                // Linear backoff with no pause after the last try. With 3 attempts the pauses are
                // 300 ms then 600 ms, so the worst case is 3 × 4 000 + 900 = 12 900 ms.
                if (i + 1 < attempts) delay(ICE_RETRY_PAUSE_MS * (i + 1))
            }

            // Релей не добыли: берём список без него, но свежим считаем его недолго.
            sawAnyList?.let { bare ->
                val now = System.currentTimeMillis()
                // A TURN-less list stays fresh for 300 000 ms (5 minutes) from now, and that also
                // feeds its validity.
                remember(bare, now + ICE_NO_TURN_FRESH_MS, IceRules.validUntil(bare.map { it.username }, false, now + ICE_NO_TURN_FRESH_MS, now))
                return@withLock bare
            }

            // Списка не пришло вовсе — берём прежний из кэша, если он есть.
            getCachedIce()?.let { return@withLock it }

            // This public STUN fallback is never written to cache, so the next call tries the
            // server again.
            Log.w(TAG, "серверы связи недоступны — идём через общедоступный STUN")
            listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
            )
        }
    }

    private fun remember(ice: List<PeerConnection.IceServer>, freshUntil: Long, validUntil: Long) {
        cache = IceCache(ice, freshUntil, validUntil)
    }

    /** Откуда взято решение. */
    enum class DirectSource { Rule, Server, Unread }

    data class DirectAnswer(val direct: Boolean, val source: DirectSource)

    /** Как идти этому собеседнику, и откуда мы это узнали. */
    suspend fun direct(api: Api, peerId: String): DirectAnswer {
        // Локальное правило — без обращения к серверу.
        P2pDecision.local(P2pCache.rule(), peerId)?.let {
            return DirectAnswer(it, DirectSource.Rule)
        }
        // Иначе спрашиваем сервер, не дольше DIRECT_ASK_MS.
        val res = limited(DIRECT_ASK_MS) { api.privacyAllows(peerId, "p2p", true) }
        /**
         * Null covers both a timeout after DIRECT_ASK_MS and a failed request. Both fall back to
         * relay-only.
         */
        if (res == null) {
            // Ответа нет — только через сервер.
            Log.w(TAG, "правило «прямое соединение» не прочитано — только через сервер")
            return DirectAnswer(false, DirectSource.Unread)
        }
        return DirectAnswer(P2pRules.direct(res), DirectSource.Server)
    }

    /** Только признак, разрешено ли прямое соединение. */
    suspend fun directAllowed(api: Api, peerId: String): Boolean = direct(api, peerId).direct

    /**
     * Прямое соединение разрешено — все кандидаты (ALL), иначе только через реле (RELAY).
     */
    fun applyDirectRule(config: PeerConnection.RTCConfiguration, direct: Boolean) {
        // With RELAY only TURN candidates are gathered, so a list without TURN yields no
        // candidates at all.
        config.iceTransportsType = if (direct) PeerConnection.IceTransportsType.ALL
                                   else PeerConnection.IceTransportsType.RELAY
    }

    // Выполняет block в io не дольше ms; ошибка или таймаут дают null.
    private suspend fun <T> limited(ms: Long, block: suspend () -> T): T? = io.async {
        try {
            block()
        } catch (t: Throwable) {
            null
        }
    }.let { withTimeoutOrNull(ms) { it.await() } }

    /** Список серверов и сроки его свежести и годности. */
    private class IceCache(
        val list: List<PeerConnection.IceServer>,
        val freshUntil: Long,
        val validUntil: Long,
    )
}
