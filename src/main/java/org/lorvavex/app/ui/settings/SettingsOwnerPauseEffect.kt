/*
 * Serves as a pause-or-dispose result that does no work, for resume/pause lifecycle effects with
 * nothing to cancel.
 */
package org.lorvavex.app.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class SettingsOwnerPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
