package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

/** Cancels [job] when the lifecycle pauses or the effect is disposed. */
class ChannelAdminsPauseOrDisposeResult(
        private val scope: LifecycleResumePauseEffectScope,
        private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and dispose, so work started on resume never continues while paused.
     */
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
