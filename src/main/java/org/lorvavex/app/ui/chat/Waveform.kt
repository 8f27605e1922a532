package org.lorvavex.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

/**
 * Onda de áudio: barras arredondadas, da parte já reproduzida (colorida) à ainda
 * não reproduzida ([progress] em 0..1 marca o corte entre as cores).
 */
@Composable
fun Waveform(
    levels: FloatArray,
    progress: Float,
    activeColor: Color,
    inactiveColor: Color,
    modifier: Modifier = Modifier,
    barWidth: Dp = 2.5.dp,
    spacing: Dp = 2.5.dp
) {
    Canvas(modifier) {
        if (levels.isEmpty() || size.width <= 0f || size.height <= 0f) return@Canvas
        val barWidthPx = barWidth.toPx()
        val gap = spacing.toPx()
        val step = barWidthPx + gap
        // The last bar needs no trailing gap. Example: width 100, bar 5, gap 5 gives 105/10 = 10
        // bars.
        val count = ((size.width + gap) / step).toInt().coerceAtLeast(1)
        val minHeight = 3.dp.toPx()
        // Bars before this index use the active color; the product is truncated.
        val played = (progress.coerceIn(0f, 1f) * count).toInt()
        repeat(count) { i ->
            // Reamostra a waveform no número de barras disponível.
            val level = levels[(i * levels.size) / count].coerceIn(0f, 1f)
            // Silent levels still draw a visible bar.
            val barHeight = max(minHeight, level * size.height)
            val top = (size.height - barHeight) / 2f
            val path = Path().apply {
                addRoundRect(
                    RoundRect(
                        rect = Rect(Offset(i * step, top), Size(barWidthPx, barHeight)),
                        cornerRadius = CornerRadius(barWidthPx / 2f)
                    )
                )
            }
            drawPath(path, if (i < played) activeColor else inactiveColor)
        }
    }
}

/**
 * Onda "falsa" determinística gerada a partir de uma semente.
 */
fun waveformPlaceholder(seed: String, count: Int = 34): FloatArray {
    if (count <= 0) return FloatArray(0)
    // FNV-1a: hash estável entre execuções (ao contrário do hashCode de String).
    var state = 2166136261uL
    for (byte in seed.encodeToByteArray()) {
        // ULong multiplication wraps modulo 2^64.
        state = (state xor byte.toUByte().toULong()) * 16777619uL
    }
    return FloatArray(count) { i ->
        state = state * 6364136223846793005uL + 1442695040888963407uL
        val noise = ((state shr 33) % 1000u).toFloat() / 1000f
        // Envelope: meio da onda mais alto que as pontas.
        val position = if (count == 1) 0.5f else i.toFloat() / (count - 1)
        // The envelope is 0.45 at the ends and 1.0 in the middle.
        val envelope = 0.45f + 0.55f * sin(PI.toFloat() * position)
        (0.15f + 0.85f * noise * envelope).coerceIn(0.12f, 1f)
    }
}
