package org.lorvavex.app.ui.chats

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

// Cancels the job started on resume once the screen pauses or leaves composition.

class AdminLinksPauseOrDispose(

  private val scope: androidx.lifecycle.compose.LifecycleResumePauseEffectScope, private val job: kotlinx.coroutines.Job,

) : LifecyclePauseOrDisposeEffectResult {

  override fun runPauseOrOnDisposeEffect() {

    // Cancelling here means each resume needs a new job; this class never restarts one.
    job.cancel()

  }

}
