/*
 * Drives a lift progress to 1 with a slightly underdamped spring of fixed damping and stiffness.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateLift(lift: Animatable<Float, AnimationVector1D>) {
    lift.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 440f))
}
