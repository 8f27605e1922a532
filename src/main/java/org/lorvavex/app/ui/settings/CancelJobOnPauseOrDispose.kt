/*
 * Returned from a resume/pause lifecycle effect, it cancels the given job when the lifecycle
 * pauses or the effect is disposed.
 */
package org.lorvavex.app.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

class CancelJobOnPauseOrDispose(private val scope: LifecycleResumePauseEffectScope, private val job: Job) : LifecyclePauseOrDisposeEffectResult { override fun runPauseOrOnDisposeEffect() { with(scope) { job.cancel() } } }
