package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

// Cancels the load job when the screen pauses or leaves composition.
class ChannelTypeScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and dispose. Cancelling a job that has already completed or been
     * cancelled does nothing.
     */
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
