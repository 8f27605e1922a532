/*
 * Implements LifecyclePauseOrDisposeEffectResult, the result type a Compose resume effect returns,
 * keeping the effect scope it was built with.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope as LifecycleOwner
    }
}
