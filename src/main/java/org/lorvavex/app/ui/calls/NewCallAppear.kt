/*
 * Starts the appear animation by setting the transition's target state to visible.
 */
package org.lorvavex.app.ui.calls

import androidx.compose.animation.core.MutableTransitionState

internal suspend fun newCallAppear(visible: MutableTransitionState<Boolean>) {
    visible.targetState = true
}
