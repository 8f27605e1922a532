package org.lorvavex.app.audio

import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.lorvavex.app.R

/**
 * Plays one voice message at a time on the [player] that AppContainer builds. [playingUrl] is the
 * clip that is loaded (null when stopped), [position] its progress in 0..1 and [speed] the
 * playback rate, kept across clips.
 */
class VoicePlayer(private val player: ExoPlayer) {
    private val _playingUrl = MutableStateFlow<String?>(null)
    val playingUrl: StateFlow<String?> = _playingUrl.asStateFlow()
    private val _position = MutableStateFlow(0f)
    val position: StateFlow<Float> = _position.asStateFlow()
    private val _speed = MutableStateFlow(1f)
    val speed: StateFlow<Float> = _speed.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val duration = player.duration
            if (duration > 0) _position.value = (player.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
            if (_playingUrl.value != null) handler.postDelayed(this, TICK_MS)
        }
    }

    /** Starts [url], or stops it when it is the clip already playing. */
    fun toggle(url: String) {
        if (_playingUrl.value == url) {
            stop()
            return
        }
        stop()
        _playingUrl.value = url
        player.setMediaItem(MediaItem.fromUri(url))
        player.playbackParameters = PlaybackParameters(_speed.value)
        player.prepare()
        player.play()
        handler.post(tick)
    }

    /** Steps the rate 1x → 1.5x → 2x → 1x, applied at once to a playing clip. */
    fun cycleSpeed() {
        val next = SPEEDS[(SPEEDS.indexOf(_speed.value) + 1) % SPEEDS.size]
        _speed.value = next
        player.playbackParameters = PlaybackParameters(next)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        player.stop()
        player.clearMediaItems()
        _playingUrl.value = null
        _position.value = 0f
    }

    companion object {
        private const val TICK_MS = 100L
        private val SPEEDS = listOf(1f, 1.5f, 2f)

        /** The label of a playback rate, e.g. "1.5x". */
        @StringRes
        fun speedLabel(speed: Float): Int = when {
            speed >= 2f -> R.string.voice_speed_2
            speed >= 1.5f -> R.string.voice_speed_1_5
            else -> R.string.voice_speed_1
        }
    }
}
