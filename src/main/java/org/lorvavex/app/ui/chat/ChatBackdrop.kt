/*
 * Paints the backdrop behind a conversation in one of three ways, chosen by ChatBackdrop: a
 * built-in theme drawn from a BackdropLook, a creator theme drawn as up to four animated radial
 * washes over a flat base with an optional hairline pattern Path, or a photo wallpaper loaded
 * through WallpaperImages, blurred and drawn CenterCrop with a brightness colour filter. The
 * pattern paths and the box blur are plain functions with no shared state, and the Compose
 * functions only read the current Falcon palette. themeBubbleColors resolves a creator theme's
 * bubble colours against that palette. ThemeTile then combines the backdrop and those colours into
 * a small selectable preview.
 */
package org.lorvavex.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.BackgroundPattern
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomBackground
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.LookBackground
import org.lorvavex.app.design.PhotoWallpaper
import org.lorvavex.app.design.ThemeLook
import org.lorvavex.app.design.WallpaperFiles
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.colorOf
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// The fixed formations a creator backdrop's four washes can take, as
// fractions of the backdrop's width and height.
private val arrangements = listOf(
    listOf(Offset(0.15f, 0.15f), Offset(0.85f, 0.20f), Offset(0.20f, 0.85f), Offset(0.85f, 0.80f)),
    listOf(Offset(0.80f, 0.10f), Offset(0.20f, 0.35f), Offset(0.75f, 0.70f), Offset(0.15f, 0.90f)),
    listOf(Offset(0.50f, 0.05f), Offset(0.90f, 0.50f), Offset(0.50f, 0.95f), Offset(0.10f, 0.50f)),
    listOf(Offset(0.25f, 0.30f), Offset(0.75f, 0.15f), Offset(0.30f, 0.75f), Offset(0.80f, 0.85f)),
)

/**
 * The backdrop painted behind the conversation for a built-in theme: a flat
 * fill or a diagonal two-stop gradient, an optional soft glow, and a faint
 * ink pattern kept at 6 % alpha or less. Nothing in it animates.
 */
@Composable
fun Modifier.chatBackdrop(background: ChatBackground): Modifier {
    // The look is resolved during composition and only captured by the draw lambda, so the draw
    // pass itself does no theme lookups.
    val dark = Falcon.colors.isDark
    val look = backdropLook(background, dark)
    // Pattern ink is the opposite of the surface: white marks on dark themes and black on light
    // ones, at 5 or 6 % alpha.
    val ink = if (dark) Color.White else Color.Black
    return drawBehind {
        val backdrop = look
        // A non-null second colour turns the flat fill into a gradient running from the top-left
        // corner to the bottom-right corner.
        val behind = backdrop.second
        if (behind == null) {
            drawRect(backdrop.base)
        } else {
            drawRect(
                Brush.linearGradient(
                    listOf(backdrop.base, behind),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
            )
        }
        // The glow is centred on the midpoint of the bottom edge with a 460 dp radius, so only its
        // upper half is visible, fading from the glow colour to transparent.
        backdrop.glow?.let { glow ->
            val radius = 460.dp.toPx()
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(glow, Color.Transparent),
                    center = Offset(size.width / 2f, size.height),
                    radius = radius,
                ),
                radius = radius,
                center = Offset(size.width / 2f, size.height),
            )
        }
        // step and thin are only used by the Grid pattern; Dots uses its own 26 dp spacing.
        val step = 22.dp.toPx()
        val thin = 0.5.dp.toPx()
        when (backdrop.pattern) {
            BackdropPattern.Dots -> {
                val spacing = 26.dp.toPx()
                val dot = 1.6.dp.toPx()
                val tint = ink.copy(alpha = 0.05f)
                var y = 0f
                var row = 0
                // Both loops run one spacing past the far edges, so the last row and column of
                // dots are drawn even when the size is not a multiple of the spacing.
                while (y < size.height + spacing) {
                    // Odd rows start half a spacing in, which staggers the dots; at 26 dp spacing,
                    // row 1 starts at 13 dp.
                    var x = if (row % 2 == 0) 0f else spacing / 2f
                    while (x < size.width + spacing) {
                        drawCircle(tint, dot, Offset(x, y))
                        x += spacing
                    }
                    y += spacing
                    row++
                }
            }

            BackdropPattern.Grid -> {
                val tint = ink.copy(alpha = 0.06f)
                var x = 0f
                // Vertical lines every 22 dp run from the left edge to one step past the right,
                // and horizontal lines follow the same rule from top to bottom, all 0.5 dp wide.
                while (x < size.width + step) {
                    drawLine(tint, Offset(x, 0f), Offset(x, size.height), strokeWidth = thin)
                    x += step
                }
                var y = 0f
                while (y < size.height + step) {
                    drawLine(tint, Offset(0f, y), Offset(size.width, y), strokeWidth = thin)
                    y += step
                }
            }

            // In backdropLook, Smoke, Bronze, Sand and Oil land here and get no marks.
            BackdropPattern.None -> Unit
        }
    }
}

/**
 * Maps a built-in theme to its BackdropLook. The base colour comes from the theme's dark or light
 * value, and each theme then adds an optional second gradient colour, an optional glow and a
 * pattern. Only Bronze and Sand set a second colour, and theirs also depends on dark. The glow
 * hues are fixed in both modes, at 12 % or 20 % alpha.
 */
fun backdropLook(background: ChatBackground, dark: Boolean): BackdropLook {
    val base = Color(if (dark) background.dark else background.light)
    return when (background) {
        // Just the theme's surface and the faint dot mat.
        ChatBackground.Plain -> BackdropLook(base, null, null, BackdropPattern.Dots)
        ChatBackground.Ember -> BackdropLook(
            base, null,
            Color(0xFFC9A227).copy(alpha = 0.12f), BackdropPattern.Dots,
        )
        ChatBackground.Smoke -> BackdropLook(
            base, null,
            Color(0xFF8A8578).copy(alpha = 0.12f), BackdropPattern.None,
        )
        ChatBackground.Bronze -> BackdropLook(
            base, Color(if (dark) 0xFF0C0903 else 0xFFFFFBF2),
            Color(0xFFB87333).copy(alpha = 0.20f), BackdropPattern.None,
        )
        ChatBackground.Midnight -> BackdropLook(
            base, null,
            Color(0xFF4A5578).copy(alpha = 0.12f), BackdropPattern.Dots,
        )
        ChatBackground.Carbon -> BackdropLook(base, null, null, BackdropPattern.Grid)
        ChatBackground.Sand -> BackdropLook(
            base, Color(if (dark) 0xFF0D0B07 else 0xFFFFFDF6),
            Color(0xFFE8C87A).copy(alpha = 0.20f), BackdropPattern.None,
        )
        ChatBackground.Oil -> BackdropLook(base, null, null, BackdropPattern.None)
    }
}

/**
 * Builds one Path holding every mark of a creator pattern for a backdrop of the given pixel size,
 * plus the style to draw it with. Because density is pixels per dp, each length below is a dp
 * value scaled to pixels. Returns null for None so the caller skips drawing, and the path is
 * rebuilt whenever drawWithCache recomputes, for instance on a size change.
 */
private fun patternPath(pattern: BackgroundPattern, size: Size, density: Float): PatternMarks? {
    // The pattern repeats every 46 dp; at density 3 that is 138 px between grid points.
    val step = 46f * density
    val w = size.width
    val h = size.height
    val path = Path()
    // Hairline strokes keep every mark in the whisper-quiet range.
    val thin = Stroke(width = 1f * density)
    when (pattern) {
        BackgroundPattern.None -> return null

        BackgroundPattern.Dots -> {
            val dot = 3f * density
            // Dots get no extra margin: each grid point is the top-left corner of a 3 dp oval, so
            // ovals at the far edge still start inside it.
            gridPoints(h, w, step, 0f) { x, y ->
                path.addOval(Rect(x, y, x + dot, y + dot))
            }
            return PatternMarks(path, Fill)
        }

        BackgroundPattern.Rhombus -> {
            val d = 9f * density
            // Each point gets a diamond with 9 dp half-diagonals, its four corners straight above,
            // right of, below and left of the point.
            gridPoints(h, w, step, step) { x, y ->
                path.moveTo(x, y - d)
                path.lineTo(x + d, y)
                path.lineTo(x, y + d)
                path.lineTo(x - d, y)
                path.close()
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Waves -> {
            // Rows are 46 dp apart, and each is a wave with a 60 dp period and 12 dp amplitude;
            // the inner loop may end up to one period past the right edge, where the clipped
            // Spacer hides it.
            val amp = 12f * density
            val crest = 60f * density
            var y = 0f
            while (y <= h + step) {
                path.moveTo(0f, y)
                var x = 0f
                while (x < w) {
                    // A smooth S as two symmetric quadratic Béziers per period:
                    // mirrored controls keep the crest rounded and the seams C1.
                    path.quadraticTo(x + crest / 4f, y - amp, x + crest / 2f, y)
                    path.quadraticTo(x + 3f * crest / 4f, y + amp, x + crest, y)
                    x += crest
                }
                y += step
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Stars -> {
            val arm = 7f * density
            // Angles of 0, 90, 180 and 270 degrees give four 7 dp arms, a plus sign at each grid
            // point.
            gridPoints(h, w, step, step) { x, y ->
                repeat(4) { i ->
                    val angle = i * (PI / 2.0)
                    path.moveTo(x, y)
                    path.lineTo(x + (cos(angle) * arm).toFloat(), y + (sin(angle) * arm).toFloat())
                }
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Honeycomb -> {
            val radius = 16f * density
            val dx = radius * 1.74f          // ≈ √3·R
            val dy = radius * 1.5f
            var row = 0
            var y = 0f
            while (y <= h + radius * 2f) {
                // Odd rows shift by 0.87 R, about half of dx, so their hexagons sit in the gaps of
                // the row above, and with rows dy = 1.5 R apart the hexagons tile edge to edge; at
                // R = 16 dp that is dx ≈ 27.8 dp, dy = 24 dp and a shift of ≈ 13.9 dp.
                var x = if (row % 2 == 0) 0f else radius * 0.87f
                while (x <= w + radius * 2f) {
                    // Pointy-top hexagon: vertices every 60°, starting at -30°.
                    repeat(6) { i ->
                        val angle = i * (PI / 3.0) - PI / 6.0
                        val vx = x + (cos(angle) * radius).toFloat()
                        val vy = y + (sin(angle) * radius).toFloat()
                        if (i == 0) path.moveTo(vx, vy) else path.lineTo(vx, vy)
                    }
                    path.close()
                    x += dx
                }
                y += dy
                row++
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Grid -> {
            // This grid is twice as fine as the other patterns' 46 dp step, at 23 dp, with
            // slightly thicker 0.6 dp lines; the inclusive loops also draw lines on both zero
            // edges.
            val fine = step / 2f
            var x = 0f
            while (x <= w) {
                path.moveTo(x, 0f)
                path.lineTo(x, h)
                x += fine
            }
            var y = 0f
            while (y <= h) {
                path.moveTo(0f, y)
                path.lineTo(w, y)
                y += fine
            }
            return PatternMarks(path, Stroke(width = 0.6f * density))
        }

        BackgroundPattern.Hatch -> {
            // Each line drops h while moving h to the right, a 45 degree diagonal, and starting at
            // -h lets lines that begin left of the backdrop still cross its lower-left corner;
            // lines start 23 dp apart.
            var x = -h
            while (x <= w) {
                path.moveTo(x, 0f)
                path.lineTo(x + h, h)
                x += step / 2f
            }
            return PatternMarks(path, Stroke(width = 0.8f * density))
        }

        BackgroundPattern.Circles -> {
            val radius = 11f * density
            var row = 0
            var y = 0f
            while (y <= h + step) {
                // Rings of 11 dp radius sit centred on the grid, with odd rows offset by half a
                // step, like the built-in dots.
                var x = if (row % 2 == 0) 0f else step / 2f
                while (x <= w + step) {
                    path.addOval(Rect(x - radius, y - radius, x + radius, y + radius))
                    x += step
                }
                y += step
                row++
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Triangles -> {
            // Each triangle has its apex 9 dp above the point and an 18 dp wide base 7 dp below
            // it.
            val d = 9f * density
            gridPoints(h, w, step, step) { x, y ->
                path.moveTo(x, y - d)
                path.lineTo(x + d, y + 7f * density)
                path.lineTo(x - d, y + 7f * density)
                path.close()
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Crosses -> {
            val arm = 5f * density
            // Two crossing diagonals, each spanning 10 dp in x and y, form an X through each
            // point.
            gridPoints(h, w, step, step) { x, y ->
                path.moveTo(x - arm, y - arm)
                path.lineTo(x + arm, y + arm)
                path.moveTo(x + arm, y - arm)
                path.lineTo(x - arm, y + arm)
            }
            return PatternMarks(path, thin)
        }

        BackgroundPattern.Zigzag -> {
            val half = step / 2f
            val width = 14f * density
            val peak = 7f * density
            var y = 0f
            // Rows are half a step (23 dp) apart. Each segment moves 14 dp right and swings 7 dp
            // above or below the row line, and the first segment rises from the left edge.
            while (y <= h + step) {
                path.moveTo(0f, y)
                var x = 0f
                var up = true
                while (x < w) {
                    x += width
                    path.lineTo(x, y + if (up) -peak else peak)
                    up = !up
                }
                y += half
            }
            return PatternMarks(path, thin)
        }
    }
}

/** Walks a square grid that covers the whole backdrop with an [extra] margin past its far edges. */
private inline fun gridPoints(
    h: Float,
    w: Float,
    step: Float,
    extra: Float,
    point: (Float, Float) -> Unit,
) {
    // Both loops are inclusive and start at zero, so points lie on the top and left edges; extra
    // adds rows and columns past the bottom and right so marks there are not cut short. Because
    // the function is inline, the point lambda is expanded into each caller without allocating a
    // function object.
    var y = 0f
    while (y <= h + extra) {
        var x = 0f
        while (x <= w + extra) {
            point(x, y)
            x += step
        }
        y += step
    }
}

/** The backdrop for a look: a built-in theme, a creator's colour field or a photo. */
@Composable
fun ChatBackdrop(background: LookBackground, modifier: Modifier = Modifier, nudge: Int = 0) {
    // The nudge only affects creator backdrops, so built-in themes look the same every time;
    // clipToBounds keeps glows, washes and pattern marks that run past the edges inside the
    // Spacer.
    when (background) {
        is LookBackground.Builtin -> Spacer(
            modifier
                .clipToBounds()
                .graphicsLayer()
                .chatBackdrop(background.theme),
        )

        is LookBackground.Custom -> CustomBackdrop(background.background, nudge, modifier)

        is LookBackground.Photo -> PhotoBackdrop(background.wallpaper, modifier)
    }
}

/**
 * A creator theme's backdrop: up to four of its colours as soft radial washes,
 * placed by one of a few fixed arrangements that [nudge] picks, with an
 * optional faint pattern on top. The washes glide to a new arrangement and
 * snap there instead when animations are disabled.
 */
@Composable
private fun CustomBackdrop(background: CustomBackground, nudge: Int, modifier: Modifier) {
    val surface = Falcon.colors.surface
    // Four stops at most.
    val stops = remember(background.hexes) { background.colors.take(4) }
    val disabled = animationsDisabled()
    // The nudge picks the arrangement; with animations disabled the field
    // always holds the first one.
    val offset = if (disabled) 0 else (abs(nudge.toLong()) % arrangements.size).toInt()
    val spec = if (disabled) {
        snap<Offset>()
    } else {
        tween<Offset>(durationMillis = 900, easing = FastOutSlowInEasing)
    }
    // Four spot animations are always created, one per position in an arrangement, however many
    // stops there are; each eases its own centre from the previous arrangement to the new one over
    // 900 ms.
    val spots = List(4) { i ->
        animateOffsetAsState(
            arrangements[offset][i],
            spec,
            label = "backdrop$i",
        )
    }
    val pattern = background.pattern
    Spacer(
        modifier
            .clipToBounds()
            .graphicsLayer()
            .drawWithCache {
                // The pattern path is built once per cache pass, while the spots are read inside
                // onDrawBehind, so an animating wash only redraws and does not rebuild the path.
                val marks = patternPath(pattern, size, density)
                val ink = Color.White.copy(alpha = 0.07f)
                val radius = 420.dp.toPx()
                onDrawBehind {
                    // A flat base under the glow keeps the field opaque at every edge.
                    drawRect(stops.firstOrNull() ?: surface)
                    // Washes are drawn in stop order, so later colours overlay earlier ones where
                    // they meet; each fades from 95 % alpha at its centre to transparent at 420
                    // dp.
                    stops.forEachIndexed { i, base ->
                        val focus = spots[i % spots.size].value
                        val center = Offset(focus.x * size.width, focus.y * size.height)
                        val wash = Brush.radialGradient(
                            listOf(base.copy(alpha = 0.95f), base.copy(alpha = 0f)),
                            center = center,
                            radius = radius,
                        )
                        drawCircle(wash, radius, center)
                    }
                    // The pattern is always drawn in 7 % white over the washes, whatever the
                    // theme's colours.
                    if (marks != null) {
                        drawPath(marks.path, ink, style = marks.style)
                    }
                }
            },
    )
}

/** A photo wallpaper, blurred and brightness-adjusted, drawn CenterCrop over the theme surface. */
@Composable
private fun PhotoBackdrop(wallpaper: PhotoWallpaper, modifier: Modifier) {
    val context = LocalContext.current
    val surface = Falcon.colors.surface
    val density = LocalDensity.current
    // The blur setting is in dp and is converted to pixels for the current screen before loading.
    val blurPx = with(density) { wallpaper.blur.toFloat().dp.toPx() }
    val file = remember(wallpaper.file) { WallpaperFiles.file(context, wallpaper.file) }
    // Stays null until a decoded image is available, and only the surface is drawn in the
    // meantime.
    val image by rememberWallpaper(file, blurPx)
    // The brightness wash is a colour-matrix filter applied while drawing,
    // not an adjusted copy of the frame.
    val washing = remember(wallpaper.brightness) { brightnessFilter(wallpaper.brightness) }
    Spacer(
        modifier
            .clipToBounds()
            .graphicsLayer()
            .drawBehind {
                // The surface fills the area first, so nothing behind shows through while the
                // image is null.
                drawRect(surface)
                image?.let { drawCropped(it, washing) }
            },
    )
}

/**
 * Draws [image] into the canvas as CenterCrop: scaled to the larger axis ratio
 * and centred, so the overflowing side is cropped symmetrically.
 */
private fun DrawScope.drawCropped(image: ImageBitmap, filter: ColorFilter?) {
    // For example, a 1080 × 1920 canvas and a 1000 × 1000 image give scale max(1.08, 1.92) = 1.92
    // and a 1920 × 1920 destination at x = -420, y = 0, so 420 px are cropped from each side.
    val scale = maxOf(size.width / image.width, size.height / image.height)
    val width = (image.width * scale).roundToInt()
    val height = (image.height * scale).roundToInt()
    val x = ((size.width - width) / 2f).roundToInt()
    val y = ((size.height - height) / 2f).roundToInt()
    drawImage(
        image = image,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(image.width, image.height),
        dstOffset = IntOffset(x, y),
        dstSize = IntSize(width, height),
        colorFilter = filter,
        filterQuality = FilterQuality.Low,
    )
}

/**
 * The brightness preset as a colour filter, or null when there's nothing to
 * wash away.
 */
fun brightnessFilter(brightness: Double): ColorFilter? {
    // Zero means no change, so no filter is built and the image is drawn unfiltered.
    if (brightness == 0.0) return null
    // The matrix keeps each channel and alpha as they are and adds this offset to red, green and
    // blue in 0–255 units. Brightness 0.2 adds 51, and a negative preset subtracts, darkening the
    // image.
    val offset = (brightness * 255.0).toFloat()
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, offset,
                0f, 1f, 0f, 0f, offset,
                0f, 0f, 1f, 0f, offset,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )
}

/**
 * Exposes the wallpaper for a file and rounded blur radius as State. It starts from what
 * WallpaperImages.cached returns, then sets the value from WallpaperImages.load. The producer
 * restarts when the file path or the rounded blur changes, so switching either triggers a fresh
 * load.
 */
@Composable
private fun rememberWallpaper(file: File, blurPx: Float): State<ImageBitmap?> {
    val blur = blurPx.roundToInt()
    // Seeded straight from the cache, so an already decoded image shows at once.
    val seed = WallpaperImages.cached(file, blur)
    return produceState(seed, file.path, blur) {
        value = WallpaperImages.load(file, blur)
    }
}

/**
 * A fast cpu blur: downscale so the blur reaches far, then three separable
 * box-blur passes (≈ gaussian). The result stays at the reduced size.
 */
internal fun blurred(source: Bitmap, radiusPx: Float): Bitmap {
    // The downscale factor is the radius divided by 2.5 but never below 1, so small radii keep
    // full size. For example, a 25 px radius on a 1200 × 800 source gives scale 10 and a 120 × 80
    // working image, which the fixed radius 2 box then spreads widely.
    val scale = (radiusPx / 2.5f).coerceAtLeast(1f)
    // Neither side drops below 8 pixels, however large the scale.
    val w = max(8, (source.width / scale).roundToInt())
    val h = max(8, (source.height / scale).roundToInt())
    val down = Bitmap.createScaledBitmap(source, w, h, true)
    val pixels = IntArray(w * h)
    down.getPixels(pixels, 0, w, 0, 0, w, h)
    // createScaledBitmap can return the source itself when no resize is needed, and the identity
    // check keeps the caller's bitmap from being recycled.
    if (down !== source) down.recycle()
    val temp = IntArray(w * h)
    // Radius 2 box, three passes ≈ a gaussian the eye can't tell apart.
    repeat(3) {
        // Each round blurs rows from pixels into temp, then columns from temp back into pixels, so
        // after the three rounds the result is in pixels again.
        boxPass(pixels, temp, w, h, horizontal = true)
        boxPass(temp, pixels, w, h, horizontal = false)
    }
    // The box passes write alpha as 0xFF, so the result is fully opaque whatever the source's
    // alpha.
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}

/**
 * Maps position p along a line to an array index, clamping p to the line so samples beyond either
 * end repeat the edge pixel. Horizontal passes use line as the row and p as the column, vertical
 * passes swap them, and width is the row stride in both cases.
 */
private fun boxIndex(lineLength: Int, horizontal: Boolean, line: Int, width: Int, p: Int): Int {
    val clamped = p.coerceIn(0, lineLength - 1)
    return if (horizontal) line * width + clamped else clamped * width + line
}

/**
 * Runs one box-blur pass over every row or every column. A running sum over a five-sample window
 * makes each output a constant amount of work.
 */
private fun boxPass(from: IntArray, to: IntArray, w: Int, h: Int, horizontal: Boolean) {
    val lines = if (horizontal) h else w
    val lineLength = if (horizontal) w else h
    val radius = 2
    for (line in 0 until lines) {
        var sumR = 0
        var sumG = 0
        var sumB = 0
        // Primes the sums with the window centred on position 0, covering samples -2 to 2, where
        // clamping counts pixel 0 three times.
        for (o in -radius..radius) {
            val c = from[boxIndex(lineLength, horizontal, line, w, o)]
            sumR += c shr 16 and 0xFF
            sumG += c shr 8 and 0xFF
            sumB += c and 0xFF
        }
        val span = radius * 2 + 1
        for (p in 0 until lineLength) {
            // Each channel is the window sum divided by 5 with integer truncation; for example,
            // red samples 10, 10, 10, 20 and 30 sum to 80 and give 16.
            to[boxIndex(lineLength, horizontal, line, w, p)] =
                (0xFF shl 24) or ((sumR / span) shl 16) or ((sumG / span) shl 8) or (sumB / span)
            // After writing p the window slides right: the sample at p - 2 leaves and the one at p
            // + 3 enters, centring the window on p + 1 for the next output.
            val dropped = from[boxIndex(lineLength, horizontal, line, w, p - radius)]
            val added = from[boxIndex(lineLength, horizontal, line, w, p + radius + 1)]
            sumR += (added shr 16 and 0xFF) - (dropped shr 16 and 0xFF)
            sumG += (added shr 8 and 0xFF) - (dropped shr 8 and 0xFF)
            sumB += (added and 0xFF) - (dropped and 0xFF)
        }
    }
}

/**
 * The bubble colours a theme declares, fully resolved against the current
 * palette. The key folds in every theme value, so any change to the theme
 * yields a new key.
 */
@Composable
fun themeBubbleColors(theme: CustomTheme?): BubbleColors? {
    // A null theme yields null, and callers choose their own fallback, as ThemeTile does with
    // BubbleColors.standard().
    if (theme == null) return null
    val colors = Falcon.colors
    val incoming = colorOrDefault(theme.incoming, colors.surfaceTertiary)
    val incomingText = colorOrDefault(theme.incomingText, colors.textPrimary)
    // Joining the fields plus each outgoing entry gives, for id "t1", accent "#A", outgoingText
    // "#B", incoming "#C", incomingText "#D", link "#E", meta "#F" and outgoing ["#G", "#H"], the
    // key "c:t1:#A:#B:#C:#D:#E:#F:#G:#H".
    val key = "c:" + theme.id + ":" +
        (listOf(theme.accent, theme.outgoingText, theme.incoming, theme.incomingText, theme.link, theme.meta) + theme.outgoing)
            .joinToString(":")
    // Each value falls back to its palette colour when colorOf yields null, while outgoing colours
    // that fail are dropped, so that list may be empty. Secondary text and reply background are
    // the incoming text at 72 % and 7 % alpha, and the call colour reuses the incoming bubble. The
    // checks share the outgoing text value but fall back to white, not onAccent.
    return BubbleColors(
        token = key,
        outgoing = theme.outgoing.mapNotNull { colorOf(it) },
        outgoingText = colorOrDefault(theme.outgoingText, colors.onAccent),
        incoming = incoming,
        incomingText = incomingText,
        incomingSecondary = incomingText.copy(alpha = 0.72f),
        replyBackground = incomingText.copy(alpha = 0.07f),
        incomingCall = incoming,
        outgoingChecks = colorOrDefault(theme.outgoingText, Color.White),
        accent = colorOrDefault(theme.accent, colors.accent),
        link = colorOrDefault(theme.link, colors.accentLight),
        meta = colorOrDefault(theme.meta, colors.textTertiary),
    )
}

/**
 * Returns fallback whenever colorOf gives null for hex.
 */
private fun colorOrDefault(hex: String, fallback: Color): Color = colorOf(hex) ?: fallback
/** A miniature chat preview: a look's backdrop with three bubbles on it, and its title below. */
@Composable
fun ThemeTile(
    look: ThemeLook,
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = 118.dp,
) {
    val colors = Falcon.colors
    // Without a creator theme the bubbles take the standard colours.
    val preview = themeBubbleColors(look.theme) ?: BubbleColors.standard()
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The backdrop is clipped to the rounded shape before the border is drawn; a selected tile
        // gets a 2.5 dp accent border, and others get 1 dp in the border colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .border(
                    width = if (selected) 2.5.dp else 1.dp,
                    color = if (selected) colors.accent else colors.border,
                    shape = shape,
                ),
        ) {
            // No nudge is passed, so creator backdrops in tiles always sit in the first
            // arrangement.
            ChatBackdrop(look.background, Modifier.fillMaxSize())
            // Three pill shapes suggest a conversation, with incoming bubbles on the left and
            // outgoing on the right, centred vertically inside 10 dp padding.
            Column(
                modifier = Modifier.fillMaxSize().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    Modifier.align(Alignment.Start).size(44.dp, 11.dp).clip(CircleShape).background(preview.incoming),
                )
                Box(
                    Modifier
                        .align(Alignment.End)
                        .size(38.dp, 11.dp)
                        .clip(CircleShape)
                        .background(preview.outgoingFill(colors)),
                )
                Box(
                    Modifier.align(Alignment.Start).size(30.dp, 11.dp).clip(CircleShape).background(preview.incoming),
                )
            }
        }
        // An empty title hides the whole label row, check icon included.
        if (title.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (selected) {
                    // The icon has no content description; the title text beside it carries the
                    // label.
                    Icon(
                        Icons.Filled.CheckCircle,
                        null,
                        modifier = Modifier.size(11.dp),
                        tint = colors.accent,
                    )
                }
                Text(
                    title,
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
