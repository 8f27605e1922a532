/*
 * Keeps the app's message notification channels in step with the per-kind sound settings, because
 * a channel's sound is fixed once it is created. Channel ids are built by id, parsed back by
 * soundOf and checked by valid. sync creates the group, the "Other" and silent channels and one
 * channel per kind, then deletes msg_ channels that are no longer chosen. ensure resolves an id to
 * an existing channel, running sync once if the channel is missing. state compares an existing
 * channel's importance and sound with what the settings expect.
 */
package org.lorvavex.app.push

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import org.lorvavex.app.R
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.ui.settings.NotificationKindId
import org.lorvavex.app.ui.settings.NotificationSettings

/**
 * Звук канала задаётся только при его создании. Поэтому канал =
 * «тип чата» × «звук»: меняешь звук в настройках — создаётся новый канал,
 * устаревшие каналы удаляются в [sync].
 */
internal object NotificationChannels {

    const val FALLBACK = "messages"
    const val SILENT = "${FALLBACK}_silent"
    const val GROUP = "msgs"

    private const val PREFIX = "msg_"

    /** Свои звуки приложения — лежат в res/raw. Остальные значения, кроме «none», дают системный звук по умолчанию. */
    val OWN = listOf("falcon", "drop", "chime", "spark", "echo", "bell", "pulse", "chord", "wave", "trill")

    /**
     * Sound "none" maps every kind to the shared SILENT channel. An own sound such as "drop" gives
     * PREFIX, kind.id, an underscore and "drop". Any other value falls to the kind's _default
     * channel, which matches the system-default branch of soundUri.
     */
    fun id(kind: NotificationKindId, sound: String): String = when {
        sound == "none" -> SILENT
        sound in OWN -> "$PREFIX${kind.id}_$sound"
        else -> "$PREFIX${kind.id}_default"
    }

    /**
     * Сохранённый id, который мы сами не создаём, заменяется на [FALLBACK].
     */
    fun valid(id: String?): String {
        if (id.isNullOrBlank()) return FALLBACK
        // The two fixed ids pass unchanged. A kind id is kept only if its sound part is "default"
        // or one of OWN, so an id naming an unknown sound, or a foreign id, becomes FALLBACK.
        if (id == FALLBACK || id == SILENT) return id
        val sound = soundOf(id) ?: return FALLBACK
        return if (sound == "default" || sound in OWN) id else FALLBACK
    }

    fun sync(context: Context, settings: NotificationSettings) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val s = AppLocale.texts(context)
        // Channels are read before anything is created, so the importances below reflect what the
        // user set. A failed read is treated as no channels.
        val existing = runCatching { manager.notificationChannels }.getOrNull().orEmpty()
        val fallbackImportance = existing.firstOrNull { it.id == FALLBACK }?.importance

        runCatching {
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(GROUP, s.getString(R.string.push_channel_group_messages))
            )
        }

        // «Прочее» и беззвучный каналы создаются всегда.
        manager.createNotificationChannel(
            NotificationChannel(FALLBACK, s.getString(R.string.push_channel_other), NotificationManager.IMPORTANCE_HIGH).apply {
                description = s.getString(R.string.push_channel_other_desc)
                group = GROUP
                enableVibration(true)
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(SILENT, s.getString(R.string.push_channel_silent), NotificationManager.IMPORTANCE_LOW).apply {
                description = s.getString(R.string.push_channel_silent_desc)
                group = GROUP
                setSound(null, null)
                enableVibration(false)
            }
        )

        // managed collects every id this sync keeps. Anything else starting with PREFIX is deleted
        // at the end.
        val managed = mutableSetOf(FALLBACK, SILENT)
        NotificationKindId.entries.forEach { kind ->
            val sound = settings.of(kind).sound
            val channelId = id(kind, sound)
            managed += channelId
            // SILENT was already created above without sound, so a kind set to "none" adds nothing
            // more.
            if (channelId == SILENT) return@forEach
            // Новый канал типа остаётся выключенным, если пользователь выключил
            // прежние каналы этого типа (а если их нет — «Прочее»).
            val importance = if (existing.any { it.id == channelId }) {
                NotificationManager.IMPORTANCE_HIGH
            } else {
                // Only older channels of the same kind count, such as its _drop channel when that
                // kind's sound moves to chime.
                val kindImportances = existing
                    .filter { it.id.startsWith("$PREFIX${kind.id}_") }
                    .map { it.importance }
                if (mutedByUser(kindImportances, fallbackImportance)) {
                    NotificationManager.IMPORTANCE_NONE
                } else {
                    NotificationManager.IMPORTANCE_HIGH
                }
            }
            manager.createNotificationChannel(
                NotificationChannel(channelId, s.getString(kindName(kind)), importance).apply {
                    description = s.getString(kindDescription(kind))
                    group = GROUP
                    // soundUri returns null only for "none", which was skipped above, so each kind
                    // channel gets an own sound or the default one.
                    setSound(soundUri(context, sound), audioAttributes())
                    enableVibration(true)
                }
            )
        }
        // FALLBACK and SILENT do not start with PREFIX, so only kind channels can be deleted here.
        // A failed delete is ignored.
        obsolete(existing.map { it.id }, managed).forEach {
            runCatching { manager.deleteNotificationChannel(it) }
        }
    }

    /** Выключены ли все прежние каналы типа; без них решает важность «Прочего». */
    fun mutedByUser(kindImportances: List<Int>, fallbackImportance: Int?): Boolean {
        // With older kind channels, the new one starts off only if all of them are
        // IMPORTANCE_NONE. With none, it follows the "Other" channel, and a missing "Other" (null)
        // counts as enabled.
        if (kindImportances.isNotEmpty()) return kindImportances.all { it == NotificationManager.IMPORTANCE_NONE }
        return fallbackImportance == NotificationManager.IMPORTANCE_NONE
    }

    /** Наши каналы сообщений, которых нет среди [keep]. */
    fun obsolete(existing: List<String>, keep: Collection<String>): List<String> =
        existing.filter { it.startsWith(PREFIX) && it !in keep }

    /** Рабочий id канала: если канала нет, каналы пересоздаются; не помогло — [FALLBACK]. */
    fun ensure(context: Context, id: String): String {
        // Without a NotificationManager, the id is returned as given, without validation.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return id
        val channelId = valid(id)
        if (runCatching { manager.getNotificationChannel(channelId) }.getOrNull() != null) return channelId
        // The channel is missing, so channels are rebuilt once from the cached settings and the
        // lookup is repeated. A second miss yields FALLBACK, which sync has just created.
        sync(context, NotificationSettingsCache.cached(context))
        return if (runCatching { manager.getNotificationChannel(channelId) }.getOrNull() == null) FALLBACK else channelId
    }

    /** Состояние канала: существует ли, выключен ли, расходится ли его звук с ожидаемым. */
    fun state(context: Context, id: String): ChannelState {
        // No manager, or no channel, reports not existing, not muted and not silent.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return ChannelState(
            false,
            false,
            false,
        )
        val channel = runCatching { manager.getNotificationChannel(id) }.getOrNull() ?: return ChannelState(
            false,
            false,
            false,
        )
        val appAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Group blocking is only queried from Android P, where getNotificationChannelGroup exists,
        // and errors count as not blocked.
        val groupBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            runCatching { manager.getNotificationChannelGroup(GROUP)?.isBlocked == true }.getOrDefault(false)
        val muted = !appAllowed || groupBlocked || channel.importance == NotificationManager.IMPORTANCE_NONE
        // SILENT is never flagged. For other ids, the channel's sound URI string is compared with
        // expectedSound, so any differing sound, including none, sets this to true.
        val silent = id != SILENT && channel.sound?.toString() != expectedSound(context, id)?.toString()
        return ChannelState(true, muted, silent)
    }

    /** Открывает системные настройки этого канала; если не вышло — общие настройки уведомлений. */
    fun openSystemSettings(context: Context, id: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the channel settings screen cannot be started, Notifications.openSystemSettings is
        // tried, and its failure is also ignored.
        runCatching { context.startActivity(intent) }
            .onFailure { runCatching { Notifications.openSystemSettings(context) } }
    }

    fun soundUri(context: Context, sound: String): Uri? = when {
        sound == "none" -> null
        // Own sounds are addressed by name as raw resources of this package, so each OWN entry
        // needs a matching file in res/raw.
        sound in OWN -> Uri.parse("android.resource://${context.packageName}/raw/$sound")
        else -> Settings.System.DEFAULT_NOTIFICATION_URI
    }

    private fun audioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private fun expectedSound(context: Context, id: String): Uri? {
        // Ids that are not kind channels, such as FALLBACK, are expected to carry the system
        // default sound.
        val sound = soundOf(id) ?: return Settings.System.DEFAULT_NOTIFICATION_URI
        return soundUri(context, sound)
    }

    /** msg_<тип>_<звук> → звук; null для id, которые не из наших каналов типов. */
    fun soundOf(id: String): String? {
        // removePrefix returns the id unchanged when the prefix is absent, so an unchanged result
        // means no match. The first kind whose prefix matches wins.
        NotificationKindId.entries.forEach { kind ->
            id.removePrefix("$PREFIX${kind.id}_").let { sound -> if (sound != id) return sound }
        }
        return null
    }

    private fun kindName(kind: NotificationKindId): Int = when (kind) {
        NotificationKindId.Personal -> R.string.push_channel_personal
        NotificationKindId.Groups -> R.string.push_channel_groups
        NotificationKindId.Channels -> R.string.push_channel_channels
    }

    private fun kindDescription(kind: NotificationKindId): Int = when (kind) {
        NotificationKindId.Personal -> R.string.push_channel_personal_desc
        NotificationKindId.Groups -> R.string.push_channel_groups_desc
        NotificationKindId.Channels -> R.string.push_channel_channels_desc
    }
}
