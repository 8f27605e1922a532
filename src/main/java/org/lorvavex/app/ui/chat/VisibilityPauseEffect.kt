/*
 * Tells the view model the screen is hidden when the lifecycle pauses or the effect is disposed.
 */
package org.lorvavex.app.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal fun LifecycleResumePauseEffectScope.VisibilityPauseEffect(vm: ChatViewModel): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { vm.setScreenVisible(false) }
