/*
 * Acts as the pause-or-dispose result of a resume/pause lifecycle effect, cancelling the given job
 * whenever the owner pauses or the effect leaves composition.
 */
package org.lorvavex.app.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

internal class SettingsJobCancelEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
