/*
 * Moves the drag offset by delta at once, with no animation.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragStoryBy(drag: Animatable<Float, AnimationVector1D>, delta: Float) {
    drag.snapTo(drag.value + delta)
}
