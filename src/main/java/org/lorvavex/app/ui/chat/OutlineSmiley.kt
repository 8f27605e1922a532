/*
 * Draws a face icon in one tint: a stroked circle, two filled oval eyes and a round-capped smile
 * curve. Every size and position is a fraction of the smaller canvas side, minDim, measured from
 * the top-left corner. If the canvas is not square, the circle stays centred but the eyes and
 * smile sit in the top-left minDim square. The semantics block sets a content description only
 * when one is passed.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun OutlineSmiley(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    contentDescription: String? = null,
) {
    Canvas(
        modifier =
            modifier
                .size(size)
                .semantics {
                    if (contentDescription != null) {
                        this.contentDescription = contentDescription
                    }
                },
    ) {
        val w = this.size.width
        val h = this.size.height
        val minDim = minOf(w, h)
        // The radius below subtracts strokeW because a stroke is centred on its path; at 100 px
        // strokeW is 8, the radius 46, and the outer edge lands at 50, inside the canvas.
        val strokeW = minDim * 0.08f

        // Large outline circle for the face
        drawCircle(
            color = tint,
            radius = (minDim - strokeW) / 2f,
            center = center,
            style = Stroke(width = strokeW),
        )

        // Two small filled ovals for eyes near the upper inner area
        val eyeW = minDim * 0.10f
        val eyeH = minDim * 0.14f
        val eyeSize = Size(eyeW, eyeH)
        // eyeY is the top edge of each oval, not its centre, so at 100 px the eyes span y 30 to
        // 44.
        val eyeY = minDim * 0.30f
        for (fraction in listOf(0.36f, 0.64f)) {
            // The two fractions are symmetric about 0.5, and topLeft subtracts half the width to
            // centre each eye; at 100 px the ovals span x 31 to 41 and 59 to 69.
            val eyeX = minDim * fraction
            drawOval(
                color = tint,
                topLeft = Offset(
                    eyeX - eyeSize.width / 2f,
                    eyeY,
                ),
                size = eyeSize,
            )
        }

        // A stroked smile arc at the bottom inner area
        val smileXStart = minDim * 0.30f
        val smileXEnd = minDim * 0.70f
        val smileBaseY = minDim * 0.60f

        val smilePath = Path().apply {
            moveTo(smileXStart, smileBaseY)
            // The control point lies below both ends, so the curve dips; its lowest point is at x
            // 0.50 and y 0.25·0.60 + 0.5·0.80 + 0.25·0.60 = 0.70 of minDim.
            quadraticTo(
                minDim * 0.50f, minDim * 0.80f,
                smileXEnd, smileBaseY,
            )
        }
        drawPath(
            path = smilePath,
            color = tint,
            style = Stroke(width = strokeW, cap = StrokeCap.Round),
        )
    }
}
