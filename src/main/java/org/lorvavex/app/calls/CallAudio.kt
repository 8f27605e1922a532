/*
 * Drives the audio side of a call between start and stop. Start enters communication mode,
 * requests transient voice focus, subscribes to device changes and reads the route; stop undoes
 * these steps. Route state lives in two state flows that refresh rebuilds from the system call
 * layer's snapshot when one is given, otherwise from AudioManager. setSpeaker publishes the wanted
 * value at once and schedules a re-read after CONFIRM_MS to correct it. Route changes made in
 * refresh and setSpeaker end in updateProximity, which holds the proximity wake lock only for an
 * active audio call off the speaker; ringback tones work independently of active.
 */
package org.lorvavex.app.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Звук звонка: режим связи, аудиофокус, маршрут на динамик, датчик
 * приближения и гудки вызова. Фасад звонка дёргает start/stop на его границах.
 */
class CallAudio(context: Context) {

    /** Просит системную обвязку звонка переключить динамик; true — запрос принят. */
    var systemRoute: ((speaker: Boolean) -> Boolean)? = null

    /**
     * Состояние маршрута от системной обвязки звонка (для
     * [SpeakerRoute.fromTelecom]). Без него маршрут читается из `AudioManager`.
     */
    var systemState: (() -> Pair<Int, Int>?)? = null

    /**
     * getSystemService may return null, so every use of manager and power goes through a safe call
     * or null check.
     */
    private val manager = context.getSystemService(AudioManager::class.java)
    private val power = context.getSystemService(PowerManager::class.java)
    /**
     * Device callbacks and the delayed confirm re-read run on this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    /**
     * active makes start and stop run once each, and makes late focus and device callbacks no-ops
     * after stop.
     */
    private var active = false
    private var video = false
    private var focus: AudioFocusRequest? = null
    private var proximity: PowerManager.WakeLock? = null
    private var ringback: ToneGenerator? = null
    /**
     * The last choice passed to setSpeaker; reapplyRoute replays it after focus comes back, and
     * both an audio-call start and stop reset it to false.
     */
    private var requestedSpeaker = false

    private val _speakerOn = MutableStateFlow(false)

    /** Идёт ли сейчас звук в динамик. */
    val speakerOn: StateFlow<Boolean> = _speakerOn.asStateFlow()

    /**
     * Starts true so toggling is allowed until the first refresh says otherwise, and stop restores
     * true.
     */
    private val _speakerSwitchable = MutableStateFlow(true)

    val speakerSwitchable: StateFlow<Boolean> = _speakerSwitchable.asStateFlow()

    /** Слушатель смены устройства связи (API 31+). */
    private var deviceChanged: Any? = null

    /** Повторная проверка маршрута через [CONFIRM_MS] после переключения. */
    private val confirm = Runnable { refresh() }

    /** Подключение и отключение устройств — перечитать маршрут. */
    private val devicesChanged = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = refresh()
    }

    fun start(video: Boolean) {
        // A second start while active is ignored, so the video flag and focus request of the
        // running call stay in place.
        if (active) return
        active = true
        this.video = video
        runCatching { manager?.mode = AudioManager.MODE_IN_COMMUNICATION }

        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { onFocusChange(it) }
            .build()
        // A failed focus request is swallowed, yet the request is still stored so stop always
        // tries to abandon it.
        runCatching { manager?.requestAudioFocus(request) }
        focus = request

        // Listening starts before the first read, so a change during start still triggers a later
        // refresh.
        listen(true)
        refresh()

        // Видеозвонок сразу идёт на динамик.
        if (video) setSpeaker(true) else {
            requestedSpeaker = false
            // refresh skips updateProximity when it returns early, so the audio branch calls it
            // again here.
            updateProximity()
        }
    }

    /** Подписка на смену устройств вывода и устройства связи. */
    private fun listen(on: Boolean) {
        val am = manager ?: return
        // One runCatching wraps both registrations, so a failure in the first also skips the API
        // 31 listener and is only logged.
        runCatching {
            if (on) {
                am.registerAudioDeviceCallback(devicesChanged, main)
                // The null check keeps a repeated listen(true) from adding a second
                // communication-device listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deviceChanged == null) {
                    deviceChanged = listenDevice(am)
                }
            } else {
                am.unregisterAudioDeviceCallback(devicesChanged)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    deviceChanged?.let { unlistenDevice(am, it) }
                    deviceChanged = null
                }
            }
        }.onFailure {
            Log.w(TAG, "перемены пути звука не слушаются: ${it.message}")
        }
    }

    private fun listenDevice(am: AudioManager): Any? {
        val listener = AudioManager.OnCommunicationDeviceChangedListener { refresh() }
        am.addOnCommunicationDeviceChangedListener(mainExecutor, listener)
        return listener
    }

    private fun unlistenDevice(am: AudioManager, listener: Any) {
        am.removeOnCommunicationDeviceChangedListener(
            listener as? AudioManager.OnCommunicationDeviceChangedListener ?: return,
        )
    }

    private fun refresh() {
        // Example: with systemState returning a pair, the route comes from fromTelecom; without it
        // readDevices is used, and if that gives null the flows keep their old values and
        // proximity is not touched.
        if (!active) return
        // Сначала спрашиваем системную обвязку звонка, затем AudioManager.
        val system = runCatching { systemState?.invoke() }.getOrNull()
        val route = if (system != null) {
            SpeakerRoute.fromTelecom(system.first, system.second)
        } else {
            readDevices() ?: return
        }
        // The log line is written only when a value actually changes, though the flows are
        // assigned every time.
        if (_speakerOn.value != route.on || _speakerSwitchable.value != route.switchable) {
            Log.i(
                TAG,
                "путь звука: динамик ${if (route.on) "вкл" else "выкл"}, " +
                    "переключить ${if (route.switchable) "можно" else "некуда"} " +
                    "(${if (system != null) "Telecom" else "AudioManager"})",
            )
        }
        _speakerOn.value = route.on
        _speakerSwitchable.value = route.switchable
        updateProximity()
    }

    private fun readDevices(): SpeakerRoute? {
        val am = manager ?: return null
        return runCatching {
            // On API 31+ the current device is the communication device; earlier, the speakerphone
            // flag stands in as the built-in speaker type or null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SpeakerRoute.fromDevices(
                    am.availableCommunicationDevices.map { it.type },
                    am.communicationDevice?.type,
                )
            } else {
                SpeakerRoute.fromDevices(
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type },
                    if (am.isSpeakerphoneOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else null,
                )
            }
        }.getOrNull()
    }

    /**
     * Полная потеря фокуса только пишется в лог; при возврате фокуса
     * восстанавливаются режим связи и маршрут.
     */
    private fun onFocusChange(change: Int) {
        if (!active) return
        // Transient losses fall through and are ignored; only full loss and regain are handled.
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> Log.i(TAG, "звук забрали насовсем — разговор идёт беззвучно")
            AudioManager.AUDIOFOCUS_GAIN -> {
                runCatching { manager?.mode = AudioManager.MODE_IN_COMMUNICATION }
                reapplyRoute()
                updateProximity()
            }
        }
    }

    /** Переключить динамик, если есть куда. */
    fun toggleSpeaker() {
        // Example: switchable true and speaker off leads to setSpeaker(true); with switchable
        // false nothing happens.
        if (!_speakerSwitchable.value) return
        setSpeaker(!_speakerOn.value)
    }

    /** Снова включить динамик, если его запросили. */
    fun reapplyRoute() {
        if (active && requestedSpeaker) setSpeaker(true)
    }

    /**
     * Включить или выключить динамик: сначала через системную обвязку звонка,
     * иначе напрямую через `AudioManager`. Через [CONFIRM_MS] маршрут
     * перечитывается.
     */
    fun setSpeaker(on: Boolean) {
        requestedSpeaker = on
        // The flow is updated before the active check, so a call before start changes only the
        // published value and routes nothing.
        _speakerOn.value = on
        if (!active) return
        // A null callback, a false answer or an exception all count as not asked, and the route is
        // then set through AudioManager.
        val asked = runCatching { systemRoute?.invoke(on) == true }.getOrDefault(false)
        if (!asked) routeDirectly(on)
        updateProximity()
        // Removing before posting keeps one pending re-read, 1500 ms after the latest switch.
        main.removeCallbacks(confirm)
        main.postDelayed(confirm, CONFIRM_MS)
    }

    /** Системная обвязка сообщила о смене маршрута — перечитать его. */
    fun onSystemRoute() = refresh()

    /**
     * Переключить маршрут через `AudioManager`: на API 31+ — устройством связи,
     * раньше — через speakerphone.
     */
    private fun routeDirectly(on: Boolean) {
        val am = manager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (on) {
                    // If no built-in speaker is offered, nothing changes here and the confirm
                    // re-read sets the flow back.
                    am.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { am.setCommunicationDevice(it) }
                } else {
                    am.clearCommunicationDevice()
                }
            } else {
                am.isSpeakerphoneOn = on
            }
        }.onFailure { Log.w(TAG, "путь звука не переключился: ${it.message}") }
    }

    /** Датчик приближения гасит экран у уха — только в аудиозвонке без динамика. */
    private fun updateProximity() {
        // Example: an active audio call with the speaker off wants the lock; turning the speaker
        // on or a video call releases it.
        val wanted = active && !video && !_speakerOn.value
        val lock = proximity
        if (wanted) {
            if (lock?.isHeld == true) return
            val pm = power
            if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            val taken = lock ?: pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "falcon:call-proximity",
            ).also {
                // Not reference counted, so one release frees it however many times acquire ran.
                it.setReferenceCounted(false)
                proximity = it
            }
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours, after which the
            // system drops the lock on its own.
            runCatching { taken.acquire(4 * 60 * 60 * 1000L) }
        } else if (lock?.isHeld == true) {
            // With this flag the screen stays off until the object leaves the sensor.
            runCatching { lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
        }
    }

    /** Гудки вызова. */
    fun startRingback() {
        // Only one generator at a time; if creation throws, ringback stays null and a later call
        // can try again.
        if (ringback != null) return
        ringback = runCatching {
            // Volume 70 on the 0–100 ToneGenerator scale, played on the voice-call stream.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also {
                it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        }.getOrNull()
    }

    fun stopRingback() {
        // Separate runCatching blocks let release run even when stopTone throws.
        ringback?.let { runCatching { it.stopTone() }; runCatching { it.release() } }
        ringback = null
    }

    fun stop() {
        // Ringback stops before the active check, so it ends even when start never ran.
        stopRingback()
        if (!active) return
        active = false
        video = false
        requestedSpeaker = false
        _speakerOn.value = false
        _speakerSwitchable.value = true
        // Dropping the pending confirm before unsubscribing leaves no scheduled re-read behind.
        main.removeCallbacks(confirm)
        listen(false)
        proximity?.takeIf { it.isHeld }?.runCatching { release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
        runCatching {
            // The route is reset to the earpiece side by the same API-level split as
            // routeDirectly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager?.clearCommunicationDevice()
            else manager?.isSpeakerphoneOn = false
        }
        focus?.let { runCatching { manager?.abandonAudioFocusRequest(it) } }
        focus = null
        // The mode returns to normal last, after focus has been abandoned.
        runCatching { manager?.mode = AudioManager.MODE_NORMAL }
    }

    private companion object {
        const val TAG = "CallAudio"

        /** Задержка перепроверки маршрута после переключения, мс. */
        const val CONFIRM_MS = 1_500L
    }
}
