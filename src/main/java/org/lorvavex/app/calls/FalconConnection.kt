package org.lorvavex.app.calls

import android.content.Context
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

import org.lorvavex.app.FalconApp

/**
 * Системное подключение звонка, которым управляет само приложение: ответ, отказ, завершение и
 * микрофон из системной плитки отдаём в [CallService], уведомление о входящем показываем через
 * [CallNotifications].
 */
class FalconConnection(private val context: Context, private val peer: CallPeer?) : Connection() {

    /** Сервис звонка из приложения; null, если контекст не [FalconApp]. */
    private val calls: CallService? get() = (context as? FalconApp)?.container?.calls

    /** Состояние микрофона, которое система прислала в прошлый раз. */
    private var systemMuted = false

    /** Выход, на который звонок возвращается, когда колонку выключают. */
    private var routeBeforeSpeaker = CallAudioState.ROUTE_WIRED_OR_EARPIECE

    /**
     * The connection is self-managed, so the app itself must answer, end and destroy it when the
     * system asks.
     */
    init {
        // Подключение ведёт само приложение.
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        audioModeIsVoip = true
        // Системная плитка может выключать микрофон.
        setConnectionCapabilities(Connection.CAPABILITY_MUTE)
    }

    /** Показываем уведомление о входящем, только если звонок всё ещё входящий. */
    override fun onShowIncomingCallUi() {
        // A connection with no peer has nothing to show in the notification, so it never shows
        // one.
        val peer = peer ?: return
        // The system may ask after the call was answered or ended, so that would be a stale
        // prompt.
        if (calls?.state?.value is CallState.Incoming) CallNotifications.showIncoming(context, peer)
    }

    /** Система заглушила звонок: показываем уведомление о входящем без звука. */
    override fun onSilence() {
        val peer = peer ?: return
        if (calls?.state?.value is CallState.Incoming) CallNotifications.showIncoming(context, peer, silent = true)
    }

    override fun onAnswer() {
        calls?.answer()
    }

    // Ответ с видеорежимом обрабатываем как обычный ответ.
    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() {
        calls?.decline()
        // The connection is also dropped from SystemCall when it was already disconnected.
        closeIfLeft(DisconnectCause.REJECTED)
    }

    override fun onDisconnect() {
        calls?.hangUp()
        closeIfLeft(DisconnectCause.LOCAL)
    }

    override fun onAbort() {
        calls?.hangUp()
        closeIfLeft(DisconnectCause.CANCELED)
    }

    /** Закрывает подключение, если оно ещё не отключено, и забывает его в [SystemCall]. */
    private fun closeIfLeft(cause: Int) {
        // The connection is forgotten even if it was already closed, so SystemCall never keeps a
        // disconnected one.
        if (state != STATE_DISCONNECTED) finish(cause)
        SystemCall.forget(this)
    }

    /** Система сменила выход звука или микрофон: сообщаем звуку звонка и сверяем микрофон. */
    @Deprecated("Замена появилась только в Android 14; держим для всех версий")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        state ?: return
        // Audio hears about every state change, even one that only changed the microphone.
        calls?.media?.audio?.onSystemRoute()
        onSystemMute(state.isMuted)
    }

    /** На новых телефонах состояние микрофона присылают отдельно - берём обе версии. */
    override fun onMuteStateChanged(isMuted: Boolean) = onSystemMute(isMuted)

    private fun onSystemMute(muted: Boolean) {
        // A null result means nothing to apply. The last system value is stored anyway, so the
        // next change is compared with it.
        val apply = SystemMuteRules.toApply(systemMuted, muted)
        systemMuted = muted
        if (apply != null) {
            Log.i("CallConnection", "система: микрофон ${if (apply) "выключен" else "включён"}")
            calls?.media?.setMuted(apply)
        }
    }

    /**
     * Включает колонку или возвращает звук на выход, который был до неё.
     *
     * @return false - звонок не активен и не набирается, и выход не поменяли.
     */
    fun routeToSpeaker(on: Boolean): Boolean {
        // Routing is changed only while the call is active or dialing. Otherwise the caller gets
        // false.
        if (state != STATE_ACTIVE && state != STATE_DIALING) return false
        val state = callAudioState
        val current = state?.route
        // Запоминаем выход до колонки, чтобы вернуться именно туда.
        val targetRoute =
            if (on) CallAudioState.ROUTE_SPEAKER.also { if (current != null && current != it) routeBeforeSpeaker = current } else routeBeforeSpeaker
        setAudioRoute(targetRoute)
        return true
    }

    /**
     * Текущий выход звука и маска доступных выходов.
     *
     * null - звонок не активен и не набирается или система ещё не прислала состояние звука.
     */
    fun audioRoute(): Pair<Int, Int>? {
        if (state != STATE_ACTIVE && state != STATE_DIALING) return null
        val state = callAudioState ?: return null
        return state.route to state.supportedRouteMask
    }

    fun finish(cause: Int) {
        // The state is set to disconnected only once, but destroy runs on every call.
        if (state != STATE_DISCONNECTED) setDisconnected(DisconnectCause(cause))
        destroy()
    }
}
