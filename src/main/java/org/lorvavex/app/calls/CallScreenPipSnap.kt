package org.lorvavex.app.calls

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Мгновенно переносит окно PiP в позицию [next] без анимации.
 */
internal suspend fun snapPipPosition(
    position: Animatable<Offset, AnimationVector2D>,
    next: Offset,
) {
    // snapTo stops any running animation on position and jumps straight to next.
    position.snapTo(next)
}
