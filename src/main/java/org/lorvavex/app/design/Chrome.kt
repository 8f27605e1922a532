package org.lorvavex.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * A purely additive glow: expands the silhouette into a soft colour shadow behind the element,
 * leaving the content untouched. A fully transparent colour adds nothing.
 */
fun Modifier.glow(
    shape: Shape,
    color: Color,
    radius: Dp,
    offsetY: Dp = 0.dp,
): Modifier =
    if (color.alpha == 0f) this
    else dropShadow(shape, Shadow(radius = radius, color = color, offset = DpOffset(0.dp, offsetY)))

/**
 * The embossed chrome behind the composer: an outward glow, an opaque backplate, the satin
 * sheen and a hairline ring.
 *
 * Order matters: the backplate paints FIRST (bottom), then the sheen and ring sit over it.
 */
@Composable
fun Modifier.goldChrome(
    shape: Shape,
    glowRadius: Dp = 6.dp,
): Modifier {
    val colors = Falcon.colors
    // The glow comes before the clip so the shadow outside the shape is not cut away; the ring is
    // last so it draws over the sheen.
    return this
        .glow(shape, colors.chatBarGlow, radius = glowRadius)
        .clip(shape)
        .background(colors.chatBarSurface)
        .background(colors.sheen, shape)
        .border(1.dp, colors.ringGradient, shape)
}

/**
 * Repaints everything the element draws with the brush while keeping its alpha: the element is
 * drawn into an offscreen layer, then the layer is filled with the brush `BlendMode.SrcIn`, which
 * leaves pixels only where the content already existed, at the content's own strength.
 */
fun Modifier.goldTint(brush: Brush): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // Content must be drawn first, because SrcIn keeps the brush only where these pixels
            // already exist.
            drawContent()
            // The offscreen layer confines SrcIn to this element's own pixels, so whatever lies
            // underneath is not recoloured.
            drawRect(brush = brush, blendMode = BlendMode.SrcIn)
        }

/** An [Icon] whose strokes take [brush] instead of a flat tint. */
@Composable
fun GradientIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    brush: Brush = Falcon.colors.accentGradient,
) {
    // Icon still wants a tint to colour a tintable drawable before the brush is laid over it.
    Icon(icon, contentDescription, modifier.goldTint(brush), tint = Color.White)
}
