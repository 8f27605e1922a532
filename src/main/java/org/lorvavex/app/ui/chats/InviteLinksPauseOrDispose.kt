/*
 * Cancels the given job when a resume-pause lifecycle effect pauses or is disposed, so work
 * started on resume stops then.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

private class InviteLinksPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
