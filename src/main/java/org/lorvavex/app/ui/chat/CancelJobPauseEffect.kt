/*
 * Cancels the given job when the lifecycle pauses or the resume-pause effect leaves composition.
 */
package org.lorvavex.app.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

fun LifecycleResumePauseEffectScope.CancelJobPauseEffect(job: Job): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { job.cancel() }
