/*
 * Shows a full-screen launch screen with a rounded, haloed logo centred above a small spinning
 * arc. LaunchView lays out the surface-coloured box and the column. The private Spinner turns the
 * arc using an infinite transition whose target angle falls back to 0 when animationsDisabled()
 * returns true. The drawing lambda is remembered per colour set, and rotation is applied as a
 * modifier, so each frame only changes the rotation and the lambda is not rebuilt.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.glow

/**
 * The branded launch screen: the glowing logo above a spinner.
 */
@Composable
fun LaunchView(modifier: Modifier = Modifier) {
    // One theme read feeds both the surface background and the accent used for the logo halo, so
    // the two stay in the same palette.
    val colors = Falcon.colors

    Box(
        modifier = modifier.fillMaxSize().background(colors.surface),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The glow comes before clip in the modifier chain, so the clip constrains only the
            // image content that follows it. Both use the same 22.dp corner radius, so the halo
            // follows the logo's outline.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = stringResource(R.string.a11y_brand),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(96.dp)
                    .glow(
                        shape = RoundedCornerShape(22.dp),
                        color = colors.accent.copy(alpha = 0.35f),
                        radius = 24.dp,
                    )
                    .clip(RoundedCornerShape(22.dp)),
            )
            Spinner()
        }
    }
}

/** A small accent arc that rotates while the app loads. */
@Composable
private fun Spinner() {
    val colors = Falcon.colors
    // The spinner holds still where animations are disabled.
    val animating = !animationsDisabled()

    val transition = rememberInfiniteTransition(label = "launchSpinner")
    // When animations are off, the initial and target values are both 0, so every cycle stays at 0
    // and the arc holds still. Otherwise it runs 0→360 linearly over 900 ms, so at 450 ms the
    // angle is 180. Restart jumps from 360 back to 0, which is the same visual angle, so the turn
    // shows no seam.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = if (animating) 360f else 0f,
        animationSpec =
            infiniteRepeatable(animation = tween(durationMillis = 900, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "launchSpinnerTurn",
    )

    // Keyed on colors only. Rotation is read in the rotate modifier, not inside this lambda, so
    // the same lambda serves every frame.
    val arc: DrawScope.() -> Unit = remember(colors) {
        {
            val strokeWidth = 2.5.dp.toPx()
            val inset = strokeWidth / 2
            // A stroke is centred on its path, so the oval is inset by half the stroke and shrunk
            // by a full stroke to keep it inside the canvas. At density 2, the stroke is 5 px, the
            // inset is 2.5 px and the oval is 52 − 5 = 47 px. Start angle −90 is twelve o'clock,
            // and a 252° sweep draws 70% of the circle.
            drawArc(
                color = colors.accent,
                startAngle = -90f,
                sweepAngle = 252f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
    }

    Canvas(
        modifier = Modifier
            .size(26.dp)
            .rotate(rotation),
        onDraw = arc,
    )
}
