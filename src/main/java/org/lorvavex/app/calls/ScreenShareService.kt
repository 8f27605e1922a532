/*
 * Runs screen capture as a foreground service and passes the user's consent to the call that owns
 * the share. start() packs the consent intent and a group flag into the service intent.
 * onStartCommand reads them back, picks groupCallMedia or callMedia from the app container, enters
 * the foreground, and then calls beginScreenShare. If any step fails, it calls failScreenShare and
 * stops itself. A volatile running flag is set after a successful start and cleared in onDestroy
 * and stop(), so stop() does nothing when the service never got going.
 */
package org.lorvavex.app.calls

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R

/**
 * Foreground service of type `mediaProjection` that must run while the screen is captured. Once in
 * the foreground it hands the consent intent to the call that asked ([CallMedia], or
 * [GroupCallMedia] for a group call), which starts the capture; a failure is reported back to it.
 */
class ScreenShareService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // IntentCompat reads the parcelable Intent extra on old and new API levels alike. A null
        // start intent yields a null permission.
        val permission = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_PERMISSION, Intent::class.java) }
        // Comparing with true turns a null intent into false, which selects the one-to-one call.
        val group = intent?.getBooleanExtra(EXTRA_GROUP, false) == true
        val container = (applicationContext as? FalconApp)?.container
        val owner: ScreenShareOwner? = if (group) container?.groupCallMedia else container?.callMedia
        // The mediaProjection service type exists only from API 29; below that, 0 is passed.
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        // A throwing startForeground is logged and counted as not started, so it ends in the
        // failure branch below rather than crashing.
        val started = runCatching { ServiceCompat.startForeground(this, NOTIF_ID, notification(), type) }
            .onFailure { Log.w(TAG, "показ экрана не вышел на передний план: ${it.message}") }
            .isSuccess
        // If the service did not reach the foreground, the consent is missing, or there is no
        // owner, the owner (when there is one) is told the share failed. The service then stops.
        // START_NOT_STICKY keeps the system from recreating it without this intent.
        if (!started || permission == null || owner == null) {
            owner?.failScreenShare()
            stopSelf()
            return START_NOT_STICKY
        }
        // running is set before capture begins, so stop() called during beginScreenShare still
        // stops the service.
        running = true
        owner.beginScreenShare(permission)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    /**
     * The notification's stop action sends an immutable broadcast to CallActionReceiver.
     * FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 9.
     */
    private fun notification(): Notification {
        // The channels are made before the builder refers to CHANNEL_ONGOING.
        CallNotifications.ensureChannels(this)
        val stop = PendingIntent.getBroadcast(
            this, 9,
            Intent(this, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_STOP_SCREEN),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CallNotifications.CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.screenshare_notification_title))
            .setOngoing(true)
            .addAction(0, getString(R.string.screenshare_stop), stop)
            .build()
    }

    companion object {
        private const val TAG = "ScreenShare"
        private const val NOTIF_ID = 4203
        private const val EXTRA_PERMISSION = "permission"
        private const val EXTRA_GROUP = "group"

        /**
         * Volatile makes a write to running by one thread visible to stop() on another.
         */
        @Volatile
        private var running = false

        /** Starts the service with the consent [permission]; false if the system refused. */
        fun start(context: Context, permission: Intent, group: Boolean): Boolean {
            val intent = Intent(context, ScreenShareService::class.java)
                .putExtra(EXTRA_PERMISSION, permission)
                .putExtra(EXTRA_GROUP, group)
            // startForegroundService can throw when the system forbids the start. That failure is
            // logged and returned as false instead of being thrown.
            return runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { Log.w(TAG, "служба показа экрана не запущена: ${it.message}") }
                .isSuccess
        }

        /**
         * When running is false this returns without touching the service. It clears the flag
         * itself, so a second call does nothing.
         */
        fun stop(context: Context) {
            if (!running) return
            running = false
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }
}
