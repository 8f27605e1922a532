/*
 * Plays a short fly-up animation of a sent image and calls onDone when it ends. A LaunchedEffect
 * keyed on url drives an Animatable from 0 to 1, and each recomposition reads that progress to
 * move, shrink and fade the image.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.easeOutCurve
import org.lorvavex.app.design.rememberEnergy

@Composable
fun SendFlight(url: String, onDone: () -> Unit) {
    val reduced = animationsDisabled()
    val progress = remember(url) { Animatable(0f) }
    // Restarts for each new url; when animations are disabled it calls onDone at once and skips
    // the tween.
    LaunchedEffect(url) {
        if (reduced) {
            onDone()
            return@LaunchedEffect
        }
        progress.animateTo(1f, tween(550, easing = easeOutCurve))
        // onDone fires about 600 ms after the start: 550 ms of tween plus this 50 ms pause.
        delay(50)
        onDone()
    }
    if (reduced) return
    val energy = rememberEnergy()
    val model = rememberMotionModel(
        MediaAccess.url(url),
        energy.playsGIF && energy.playsStickers,
    )
    val t = progress.value
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 60.dp)
                .offset(x = (8 - 8 * t).dp, y = (-20 - 210 * t).dp)
                .size(96.dp)
                .scale(1.15f - 0.6f * t)
                .alpha(1f - t),
            contentScale = ContentScale.Fit,
        )
    }
}
