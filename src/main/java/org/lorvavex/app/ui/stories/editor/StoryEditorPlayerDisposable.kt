package org.lorvavex.app.ui.stories.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the preview player when the effect is disposed. */
class StoryEditorPlayerDisposable(private val player: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        // With no player, disposal does nothing.
        player?.release()
    }
}
