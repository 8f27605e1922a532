package org.lorvavex.app.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Detach and release the local player when the effect is disposed.
private class LocalVideoDisposable(
    private val player: ExoPlayer,
    private val listener: LocalVideoListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach first so no more callbacks write the paused flag, then release; the player is
        // unusable afterwards.
        player.removeListener(listener)
        player.release()
    }
}
