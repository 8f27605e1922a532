/*
 * Sets the transition target to true, so observers animate toward shown.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.animation.core.MutableTransitionState

private suspend fun showStickerStoreSheet(appear: MutableTransitionState<Boolean>) {
    appear.targetState = true
}
