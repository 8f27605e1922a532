package org.lorvavex.app.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import kotlin.math.PI

/** Standard ease-in-out for fades and size changes. */
val easeInOutCurve: Easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/** Ease-out: starts fast, settles gently. For things that appear or leave. */
val easeOutCurve: Easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/** The push curve of screens sliding over one another. */
val pushCurve: Easing = CubicBezierEasing(0.2f, 0.9f, 0.1f, 1f)

/**
 * Springs named by their response: snappyNNN settles in about NNN ms with little overshoot.
 */
object FalconMotion {
    fun <T> snappy220(): SpringSpec<T> = response(0.22f, 0.9f)
    fun <T> snappy250(): SpringSpec<T> = response(0.25f, 0.9f)
    fun <T> snappy300(): SpringSpec<T> = response(0.30f, 0.9f)

    /** The tab bar's selection pill: a touch of bounce. */
    fun <T> tabPill(): SpringSpec<T> = response(0.35f, 0.8f)

    // The stiffness of a spring whose undamped period is [seconds]: (2π / period)².
    private fun <T> response(seconds: Float, damping: Float): SpringSpec<T> {
        val omega = 2f * PI.toFloat() / seconds
        return spring(dampingRatio = damping, stiffness = omega * omega)
    }
}

/** Whether the interface should not animate: energy saving is on or interface animations are off. */
@Composable
fun animationsDisabled(): Boolean = !rememberEnergy().animatesUI

/** [spec], or a snap when animations are off (see [animationsDisabled]). */
@Composable
fun <T> springOrSnap(spec: FiniteAnimationSpec<T>): FiniteAnimationSpec<T> =
    if (animationsDisabled()) snap() else spec

/** This spec, or a snap when animations are off. */
@Composable
@JvmName("springOrSnapOf")
fun <T> FiniteAnimationSpec<T>.springOrSnap(): FiniteAnimationSpec<T> = springOrSnap(this)
