package org.lorvavex.app.calls

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground-служба активного звонка: держит процесс живым, пока звонок идёт.
 *
 * Тип службы подбирается под выданные разрешения и текущее состояние камеры:
 * `phoneCall`, плюс `microphone` при разрешении на запись звука, плюс `camera`
 * при включённой камере и разрешении на неё. Если ОС отказала в богатом типе —
 * служба откатывается к базовому и логирует отказ.
 */
class CallForegroundService : Service() {

    private var currentType = 0
    private var shownNotification: Notification? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val group = intent?.getBooleanExtra(EXTRA_GROUP, false) == true

        // A camera change made during the call overrides the start flag.
        val camOn = cameraOverride ?: video  // после смены камеры в звонке — по честному состоянию
        val notify = if (group) CallNotifications.ongoingGroup(this, name, video, 1)
            else CallNotifications.ongoing(this, name, video)

        // Try richest type first; fall back for restricted OS/OEM modes.
        val candidates = listOf(
            notify to types(camOn),
            notify to baseType(),
            // Last resort: the same notification with a deferred full-screen intent.
            (if (group) CallNotifications.ongoingGroup(this, name, video, 1, deferFullScreen = true)
             else CallNotifications.ongoing(this, name, video, deferFullScreen = true)) to baseType(),
        ).distinct()
        // `any` stops at the first candidate that succeeds. `distinct` drops repeated pairs: below
        // API 30 the first two candidates are equal, so that pair is tried once.
        val started = candidates.any { (notification, type) ->
            runCatching { ServiceCompat.startForeground(this, NOTIF_ID, notification, type) }
                .onFailure { Log.w(TAG, "служба звонка не вышла на передний план ($type): ${it.message}") }
                .onSuccess {
                    shownNotification = notification
                    currentType = type
                }
                .isSuccess
        }
        running = started
        // A stop() that arrived before foregrounding is honoured only here, after startForeground
        // has already been attempted, so the start request is always answered before the service
        // stops.
        if (!started || stopRequested) {
            stopRequested = false
            running = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Set only while in the foreground, so cameraChanged never retypes a service that failed
        // to start or was stopped.
        instance = if (running) this else null
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        // The identity check keeps a destroyed service from clearing a newer instance.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Обновить тип под камеру, едва её состояние сменилось в звонке. */
    private fun retype(camOn: Boolean) {
        // Nothing to retype until a notification has been shown in the foreground.
        val n = shownNotification ?: return
        val type = types(camOn)
        if (type == currentType) return
        runCatching { ServiceCompat.startForeground(this, NOTIF_ID, n, type) }
            .onSuccess {
                Log.i(TAG, "типы службы звонка: $currentType → $type (камера ${if (camOn) "вкл" else "выкл"})")
                // currentType changes only on success, so a failed retype keeps the old type and
                // the next camera change retries.
                currentType = type
            }
            .onFailure { Log.w(TAG, "типы службы звонка не сменились ($currentType → $type): ${it.message}") }
    }

    /** Безопасный тип: голосовой звонок всегда `phoneCall`; микрофон и камеру — лишь при живом разрешении. */
    private fun types(camOn: Boolean): Int {
        // Microphone and camera types exist only from API 30; below that only the base type
        // applies.
        if (Build.VERSION.SDK_INT < 30) return baseType()
        var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        // Example: audio granted, camera on but denied gives PHONE_CALL or MICROPHONE, with no
        // CAMERA.
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        if (camOn && granted(Manifest.permission.CAMERA)) {
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        return t
    }

    private fun baseType(): Int = when {
        // Below API 29, 0 means no type, since PHONE_CALL does not exist there.
        Build.VERSION.SDK_INT >= 29 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        else -> 0
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "CallForeground"
        private const val NOTIF_ID = 4202
        private const val EXTRA_NAME = "name"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_GROUP = "group"

        /** Запрошен ли старт службы для текущего звонка. Гейт камеры — от него. */
        private var requested = false

        /** Вышла ли служба звонка на передний план. */
        private var running = false

        /** Исполняющий сервис — чтобы пере-типизировать его, когда камера включилась/выключилась. */
        private var instance: CallForegroundService? = null

        /**
         * Текущее состояние камеры в звонке. null — пока не менялось, значит смотрим на
         * видео-флаг из старта.
         */
        private var cameraOverride: Boolean? = null

        /** Остановка запрошена до того, как служба успела выйти на передний план. */
        private var stopRequested = false

        fun start(context: Context, peer: CallPeer) {
            // Each new call clears the previous call's camera state.
            cameraOverride = null // при каждом НОВОМ звонке — сброс, идёт от аргумента
            val intent = Intent(context, CallForegroundService::class.java)
                .putExtra(EXTRA_NAME, peer.name)
                .putExtra(EXTRA_VIDEO, peer.video)

            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onSuccess {
                    // Set only when the start call succeeded, so stop and cameraChanged do nothing
                    // after a failed start.
                    requested = true
                    stopRequested = false
                }
                .onFailure { Log.w(TAG, "служба звонка не запущена: ${it.message}") }
        }

        fun startGroup(context: Context, chatName: String, video: Boolean) {
            cameraOverride = null
            val intent = Intent(context, CallForegroundService::class.java)
                .putExtra(EXTRA_NAME, chatName)
                .putExtra(EXTRA_VIDEO, video)
                .putExtra(EXTRA_GROUP, true)
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onSuccess {
                    requested = true
                    stopRequested = false
                }
                .onFailure { Log.w(TAG, "служба группового звонка не запущена: ${it.message}") }
        }

        /**
         * Камера ВКЛЮЧИЛАСЬ/ВЫКЛЮЧИЛАСЬ посреди звонка → перетипизировать живую службу, чтобы
         * её тип совпадал с ТЕКУЩЕЙ камерой, а не со стартовой. No-op, если звонка уже нет.
         */
        fun cameraChanged(on: Boolean) {
            if (!requested) return
            cameraOverride = on
            instance?.retype(on)
        }

        /** Остановить службу звонка; если она ещё не стартовала — она остановится сама сразу после старта. */
        fun stop(context: Context) {
            if (!requested) return

            requested = false
            cameraOverride = null
            if (running) {
                context.stopService(Intent(context, CallForegroundService::class.java))
                running = false
            } else {
                // The service is not in the foreground yet; onStartCommand will see this flag and
                // stop itself.
                stopRequested = true
            }
        }
    }
}
