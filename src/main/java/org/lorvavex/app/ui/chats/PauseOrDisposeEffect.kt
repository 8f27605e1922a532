/*
 * Acts as the result of a lifecycle resume/pause effect and cancels the given coroutine job when
 * the lifecycle pauses or the effect leaves composition.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

internal class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        with(scope) { job.cancel() }
    }
}
