/*
 * Registers a pause-or-dispose callback that does nothing, for resume effects that need no
 * cleanup.
 */
package org.lorvavex.app.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

fun LifecycleResumePauseEffectScope.OwnerPauseEffect(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose {}
