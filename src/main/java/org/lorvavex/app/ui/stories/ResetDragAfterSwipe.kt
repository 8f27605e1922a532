/*
 * Animates the drag offset back to zero after a swipe, with the same snappy300 motion as a
 * release.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import org.lorvavex.app.design.FalconMotion

internal suspend fun resetDragAfterSwipe(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f, FalconMotion.snappy300())
}
