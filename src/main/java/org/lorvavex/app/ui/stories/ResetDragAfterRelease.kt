/*
 * Springs the drag offset back to zero with the snappy300 motion after a release.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import org.lorvavex.app.design.FalconMotion

internal suspend fun resetDragAfterRelease(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f, FalconMotion.snappy300())
}
