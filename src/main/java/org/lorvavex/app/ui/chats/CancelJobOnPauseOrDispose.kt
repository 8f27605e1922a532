/*
 * Returned from a resume-pause effect so that the held Job is cancelled when the lifecycle pauses
 * or the effect is disposed.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

class CancelJobOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
