/*
 * Tweens an appear progress to 1: 120 ms when still is true, 180 ms otherwise.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateAppear(appear: Animatable<Float, AnimationVector1D>, still: Boolean) {
    appear.animateTo(1f, tween(durationMillis = if (still) 120 else 180))
}
