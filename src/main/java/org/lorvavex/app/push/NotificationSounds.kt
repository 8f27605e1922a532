package org.lorvavex.app.push

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import org.lorvavex.app.R

/**
 * Звуки уведомлений и их предпросмотр в настройках.
 *
 * Предпросмотр звучит сам, без уведомления.
 */
object NotificationSounds {
    /** Системные варианты звука. */
    val SYSTEM = listOf("default", "none")
    val OWN: List<String> get() = NotificationChannels.OWN
    /**
     * This is rebuilt on each access, so changes to NotificationChannels.OWN appear here. System
     * options always come first.
     */
    val ALL: List<String> get() = SYSTEM + OWN

    /** Название звука для выбора; неизвестный код - «по умолчанию». */
    fun label(sound: String): Int = when (sound) {
        "none" -> R.string.notif_sound_none
        "falcon" -> R.string.notif_sound_falcon
        "chime" -> R.string.notif_sound_chime
        "pulse" -> R.string.notif_sound_pulse
        "trill" -> R.string.notif_sound_trill
        "drop" -> R.string.notif_sound_drop
        "bell" -> R.string.notif_sound_bell
        "wave" -> R.string.notif_sound_wave
        "chord" -> R.string.notif_sound_chord
        "echo" -> R.string.notif_sound_echo
        "spark" -> R.string.notif_sound_spark
        else -> R.string.notif_sound_default
    }

    /** Выключена ли громкость уведомлений. */
    fun volumeOff(context: Context): Boolean {
        // With no AudioManager, volume counts as on.
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        // If reading the volume throws, volume also counts as on.
        return runCatching {
            am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
        }.getOrDefault(false)
    }

    /** Проигрывает звук в настройках. */
    fun preview(context: Context, sound: String) = play(context, sound)

    @Volatile private var playing: Ringtone? = null

    /** Играет один звук на выбор, обрывая прошлый: листание не копит наложений. */
    @Synchronized
    fun play(context: Context, sound: String) {
        // This runs before any early return, so choosing "none" or a sound with no URI still cuts
        // the previous tone.
        stop()
        // Код без URI - тишина, а не падение настроек.
        if (sound == "none") return
        val uri = NotificationChannels.soundUri(context, sound) ?: return
        runCatching {
            // The return exits play() because runCatching is inline. A null ringtone leaves
            // playing null.
            val tone = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return
            tone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            tone.play()
            // playing is set only after play() succeeds. On an error it stays null from stop().
            playing = tone
        }
    }

    @Synchronized
    fun stop() {
        // Errors while stopping are ignored. The reference is cleared either way.
        runCatching { if (playing?.isPlaying == true) playing?.stop() }
        playing = null
    }
}
