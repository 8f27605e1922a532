package org.lorvavex.app.push

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R

object Notifications {
    private const val TAG = "Notifications"
    const val CHANNEL_MESSAGES = "messages"
    const val CHANNEL_MESSAGES_SILENT = "messages_silent"

    // Устаревший канал вызовов: удаляется при создании каналов.
    private const val CHANNEL_CALLS_OLD = "calls"

    /** Ключи intent между push-уведомлением и MainActivity. */
    const val EXTRA_POST_ID = "postId"
    const val EXTRA_CHAT_ID = "chatId"
    const val EXTRA_KIND = "kind"

    /** Значение EXTRA_KIND: просьбы вступить в чат. */
    const val KIND_JOIN_REQUESTS = "join_requests"

    /**
     * Метка уведомления: новое уведомление с той же меткой заменяет прошлое.
     * Просьбы вступить - по чату, комментарии - по посту, иначе - по чату.
     */
    fun tagFor(chatId: String?, postId: String?, kind: String? = null): String {
        // Просьбы одного чата делят одну метку.
        if (kind == KIND_JOIN_REQUESTS && chatId != null) return "joinreq:$chatId"
        // Order: join requests, then post, then chat. Example: chatId "c1" with postId "p9" gives
        // "comments:p9". With neither id, every notification shares "messages".
        return postId?.let { "comments:$it" } ?: chatId ?: "messages"
    }

    fun createChannels(context: Context) {
        // Channels follow the settings of the last cached owner.
        NotificationChannels.sync(context, NotificationSettingsCache.cached(context))
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_CALLS_OLD) != null) {
            // If deleting the old channel fails, channel setup is not blocked.
            runCatching { mgr.deleteNotificationChannel(CHANNEL_CALLS_OLD) }
        }
    }

    /** Включены ли уведомления: ни у приложения в целом, ни у канала сообщений не отключены. */
    fun enabled(context: Context): Boolean {
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return false
        // If the channel does not exist yet, notifications count as enabled.
        val channel = nm.getNotificationChannel(CHANNEL_MESSAGES) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun showMessage(context: Context, title: String, body: String, chatId: String?, channelId: String, postId: String? = null, kind: String? = null) {
        val channel = NotificationChannels.ensure(context, channelId)
        // Silence is based on the id that ensure() returns, not on the requested id.
        val silent = channel == CHANNEL_MESSAGES_SILENT
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // If a MainActivity is already on top, it gets the intent instead of a new instance
            // being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            chatId?.let { putExtra(EXTRA_CHAT_ID, it) }
            postId?.let { putExtra(EXTRA_POST_ID, it) }
            kind?.let { putExtra(EXTRA_KIND, it) }
        }
        val tag = tagFor(chatId, postId, kind)
        // The request code comes from the tag, so each chat or post keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras. Without a chat or post, code 0 is shared and the
        // latest extras win.
        val pending = PendingIntent.getActivity(
            context,
            if (chatId != null || postId != null) tag.hashCode() else 0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(if (silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            // Группировка по чату: серия сообщений сворачивается в одну строку.
            .setGroup(chatId ?: "messages")
            .setContentIntent(pending)
            .build()
        // Ошибка показа только логируется.
        runCatching { NotificationManagerCompat.from(context).notify(tag, 0, notification) }
            .onFailure { Log.w(TAG, "уведомление не показано: ${it.message}") }
    }

    // ── разрешение POST_NOTIFICATIONS (Android 13+) ──────────────────────────

    /** Нужно ли просить разрешение. На Android < 13 система не спрашивает — запрос бессмыслен. */
    fun needsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("notifications", Context.MODE_PRIVATE)

    fun wasAsked(context: Context): Boolean = prefs(context).getBoolean("asked", false)

    fun markAsked(context: Context) = prefs(context).edit().putBoolean("asked", true).apply()

    private fun wasRequested(context: Context): Boolean = prefs(context).getBoolean("requested", false)

    fun markRequested(context: Context) = prefs(context).edit().putBoolean("requested", true).apply()

    /**
     * Можно ли показать системный запрос снова: до первого запроса - да,
     * после - по [ActivityCompat.shouldShowRequestPermissionRationale].
     */
    fun canAskAgain(context: Context): Boolean {
        // Below Android 13 there is no runtime dialog to show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        // Before the first request, the rationale call returns false, the same as after a
        // permanent denial. The stored flag tells these apart.
        if (!wasRequested(context)) return true
        // If there is no Activity in the wrapper chain, the dialog cannot be requested.
        val activity = findActivity(context) ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Системный экран настроек уведомлений приложения. */
    fun openSystemSettings(context: Context) {
        val appDetails = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Если экран уведомлений недоступен - экран сведений о приложении.
        runCatching { context.startActivity(appDetails) }.onFailure {
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the fallback screen also fails, nothing happens.
            runCatching { context.startActivity(fallback) }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity or a non-wrapper is reached.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
