/*
 * Cleanup result for a video effect: on dispose it detaches the listener first, then releases the
 * player.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class StoryVideoDisposable(
    private val player: ExoPlayer,
    private val listener: StoryVideoListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
