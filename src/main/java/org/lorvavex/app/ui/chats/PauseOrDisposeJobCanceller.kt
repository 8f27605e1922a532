package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Cancels [job] both when the screen pauses and when it is disposed. */
class PauseOrDisposeJobCanceller(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // Cancelling a job that is already cancelled or finished has no effect, so repeated calls
        // do nothing.
        job.cancel()
    }
}
