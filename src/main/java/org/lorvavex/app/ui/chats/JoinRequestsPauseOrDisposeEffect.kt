/*
 * Lifecycle pause-or-dispose result that cancels the held job when the lifecycle pauses or the
 * effect is disposed, ending whatever that job runs.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

internal class JoinRequestsPauseOrDisposeEffect(
    private val pauseOrOnDisposeEffectScope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
