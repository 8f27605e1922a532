package org.lorvavex.app.data

import androidx.media3.common.Player
import org.lorvavex.app.audio.VoicePlayer

/**
 * Stops voice playback when the player is paused by audio focus loss
 * or by the audio output becoming noisy.
 */
class VoicePlayerListener(
    private val voice: VoicePlayer,
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Only pauses caused by audio focus loss or noisy output stop playback; other pauses leave
        // it alone.
        if (
            !playWhenReady &&
            (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
        ) {
            voice.stop()
        }
    }
}
