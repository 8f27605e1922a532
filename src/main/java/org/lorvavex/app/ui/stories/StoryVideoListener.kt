/*
 * Forwards player events to callbacks read from State at event time: reaching the ended state
 * calls the ended callback, and any playback error calls the failed one.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class StoryVideoListener(
    private val currentEnded: State<() -> Unit>,
    private val currentFailed: State<() -> Unit>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) currentEnded.value.invoke()
    }

    override fun onPlayerError(error: PlaybackException) {
        currentFailed.value.invoke()
    }
}
