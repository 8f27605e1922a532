/*
 * Result returned from a lifecycle resume/pause effect. Compose runs it when the lifecycle pauses
 * or the effect leaves composition.
 */
package org.lorvavex.app.ui.calls

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class CallsPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
