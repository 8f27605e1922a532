package org.lorvavex.app.ui.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Follow the local player so the custom transport icon matches its internal state.
internal class LocalVideoListener(
    private val player: ExoPlayer,
    private val paused: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Ended playback counts as paused even while playWhenReady stays true, so the icon offers
        // play again.
        paused.value = !playWhenReady || player.playbackState == Player.STATE_ENDED
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // playWhenReady is read from the player because this callback only supplies the state.
        paused.value = !player.playWhenReady || playbackState == Player.STATE_ENDED
    }
}
