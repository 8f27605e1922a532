package org.lorvavex.app.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/*
 * Renders a story's overlays — text items and drawing strokes — both on
 * screen and into a flat bitmap (see [renderStoryOverlay]). Positions and
 * sizes are fractions of the canvas size, so the same functions draw onto
 * any canvas size.
 */

/** Alpha of the soft drop shadow under light ink in the "Plain" text style. */
private const val PLAIN_SHADOW_ALPHA = 0.45f

/** Place pin color. */
private val PLACE_GOLD = Color(0xFFE0BA45)

/** A text measurer at density 1 and left-to-right layout, for story overlays. */
fun storyTextMeasurer(context: Context): TextMeasurer = TextMeasurer(
    defaultFontFamilyResolver = createFontFamilyResolver(context),
    defaultDensity = Density(1f, 1f),
    defaultLayoutDirection = LayoutDirection.Ltr,
)

private const val TEXT_FONT_FRACTION = 0.075f
private const val EMOJI_FONT_FRACTION = 0.20f
private const val PLACE_FONT_FRACTION = 0.042f

/**
 * The size scales with canvas width. Example: at 1080px wide, Text → 81, Emoji → 216, Place →
 * 45.36.
 */
fun storyItemFontSize(kind: StoryItemKind, canvasWidth: Float): Float =
    canvasWidth * when (kind) {
        StoryItemKind.Text -> TEXT_FONT_FRACTION
        StoryItemKind.Emoji -> EMOJI_FONT_FRACTION
        StoryItemKind.Place -> PLACE_FONT_FRACTION
    }

/**
 * Place text is always white whatever its ink. Only emoji use normal weight.
 */
private fun textStyle(item: StoryItem, fontSize: Float): TextStyle = TextStyle(
    color = if (item.kind == StoryItemKind.Place) Color.White else StoryInks.color(item.ink),
    fontSize = fontSize.sp,
    fontWeight = if (item.kind == StoryItemKind.Emoji) FontWeight.Normal else FontWeight.SemiBold,
    textAlign = TextAlign.Center,
)

private fun measure(item: StoryItem, canvas: Size, measurer: TextMeasurer): TextLayoutResult {
    val fontSize = storyItemFontSize(item.kind, canvas.width)
    // Uppercasing in the root locale keeps the result the same whatever the device language.
    val display = if (item.kind == StoryItemKind.Place) item.text.uppercase(Locale.ROOT) else item.text
    // Only Text wraps, to 8 lines at most. All kinds cap at 86% of canvas width, never below 1px.
    return measurer.measure(
        text = display,
        style = textStyle(item, fontSize),
        maxLines = if (item.kind == StoryItemKind.Text) 8 else 1,
        constraints = Constraints(maxWidth = (canvas.width * 0.86f).toInt().coerceAtLeast(1)),
    )
}

/**
 * The item's whole bounding box (padding included, pre-scale), in its untransformed local frame — sized
 * identically for drawing and hit-testing so a tap lands on exactly what's drawn. Measured fresh per call.
 */
fun storyItemSize(item: StoryItem, canvas: Size, measurer: TextMeasurer): Size {
    val layout = measure(item, canvas, measurer)
    val textWidth = layout.size.width.toFloat()
    val textHeight = layout.size.height.toFloat()
    val emPx = storyItemFontSize(item.kind, canvas.width)
    // Example Place at a 45.36px font: width = 81.6 + text + 15.9, height = text + 54.4.
    return when (item.kind) {
        // Plain text is exactly its text box; the two background styles
        // get a wider horizontal than vertical inset around the text.
        StoryItemKind.Text -> when (item.style) {
            StoryTextStyle.Plain -> Size(textWidth, textHeight)
            StoryTextStyle.Filled, StoryTextStyle.Translucent -> Size(
                width = textWidth + emPx * 0.76f,
                height = textHeight + emPx * 0.40f,
            )
        }
        // No framing — the glyph is the whole item.
        StoryItemKind.Emoji -> Size(textWidth, textHeight)
        // Pin column (1.8em) + the text box + a 0.35em trailing inset;
        // 1.2em of extra height around the text for the pill.
        StoryItemKind.Place -> Size(
            width = emPx * 1.8f + textWidth + emPx * 0.35f,
            height = textHeight + emPx * 1.2f,
        )
    }
}

/**
 * Every item's text, then every stroke on top.
 *
 * @param skip   An item id to leave out entirely.
 */
fun DrawScope.drawStoryOverlay(
    items: List<StoryItem>,
    strokes: List<StoryStroke>,
    canvas: Size,
    measurer: TextMeasurer,
    skip: Long? = null,
) {
    for (item in items) {
        // Items are matched by id, so only the item with that id is left out.
        if (skip != null && item.id == skip) continue
        drawStoryItem(item, canvas, measurer)
    }
    // Strokes come after all items, so they always paint over text.
    drawStoryStrokes(strokes, canvas)
}

/**
 * [alpha] scales the alpha of everything drawn for [item]; [extraScale]
 * multiplies [StoryItem.scale] (the product is clamped to 0.3..12).
 */
fun DrawScope.drawStoryItem(
    item: StoryItem,
    canvas: Size,
    measurer: TextMeasurer,
    alpha: Float = 1f,
    extraScale: Float = 1f,
) {
    if (item.text.isBlank()) return
    val layout = measure(item, canvas, measurer)
    val size = storyItemSize(item, canvas, measurer)
    val fontSize = storyItemFontSize(item.kind, canvas.width)
    // item.rotation is stored in radians, but rotate() takes degrees.
    val degrees = item.rotation * 180f / PI.toFloat()
    // Example: scale 20 × extraScale 1 → 12, and 0.1 → 0.3.
    val itemScale = (item.scale * extraScale).coerceIn(0.3f, 12f)

    // Draw under the item's own transform (translate to its center, rotate,
    // scale), restoring the canvas and size afterwards.
    val drawContext = drawContext
    // The size is saved here so it can be put back in finally alongside the canvas state.
    val savedSize = drawContext.size
    drawContext.canvas.save()
    try {
        // The order matters: translate to the center, then rotate, then scale. Scaling and
        // rotating therefore both pivot on the item's center. storyItemHit inverts this same
        // chain.
        drawContext.transform.apply {
            translate(canvas.width * item.center.x, canvas.height * item.center.y)
            rotate(degrees, Offset.Zero)
            scale(itemScale, itemScale, Offset.Zero)
        }
        val boxLeft = -size.width / 2f
        val boxTop = -size.height / 2f

        when (item.kind) {
            StoryItemKind.Text -> {
                val lightInk = StoryInks.isLight(item.ink)
                when (item.style) {
                    StoryTextStyle.Plain -> { /* no background rect — text + shadow only, below */ }
                    // Opaque ink rect.
                    StoryTextStyle.Filled -> drawRoundRect(
                        color = StoryInks.color(item.ink).copy(alpha = alpha),
                        topLeft = Offset(boxLeft, boxTop),
                        size = size,
                        cornerRadius = CornerRadius(fontSize * 0.32f),
                    )
                    // See-through backing: dark behind light ink, light behind dark ink.
                    StoryTextStyle.Translucent -> drawRoundRect(
                        color = if (lightInk) Color.Black.copy(alpha = alpha * 0.45f)
                        else Color.White.copy(alpha = alpha * 0.75f),
                        topLeft = Offset(boxLeft, boxTop),
                        size = size,
                        cornerRadius = CornerRadius(fontSize * 0.32f),
                    )
                }
                // The text is centered in the box, so the Filled and Translucent insets come out
                // even on both sides.
                val textLeft = -layout.size.width / 2f
                val textTop = -layout.size.height / 2f
                // Plain light ink gets a slightly offset dark copy underneath
                // as a shadow, so it stays legible over light areas.
                if (item.style == StoryTextStyle.Plain && lightInk) {
                    // The shadow sits 0.04em right and 0.05em down. At an 81px font that is about
                    // 3.2px and 4.1px.
                    drawText(
                        layout,
                        color = Color.Black.copy(alpha = PLAIN_SHADOW_ALPHA),
                        topLeft = Offset(textLeft + fontSize * 0.04f, textTop + fontSize * 0.05f),
                        alpha = alpha,
                    )
                }
                // Filled text contrasts with its ink-colored backing; the
                // other styles draw in the ink itself.
                val textColor = when (item.style) {
                    StoryTextStyle.Filled ->
                        if (lightInk) Color(0xFF0B0B0C) else Color.White
                    StoryTextStyle.Plain -> StoryInks.color(item.ink)
                    StoryTextStyle.Translucent -> StoryInks.color(item.ink)
                }
                drawText(
                    layout,
                    color = textColor,
                    topLeft = Offset(textLeft, textTop),
                    alpha = alpha,
                )
            }
            // Glyphs carry their own colors, so no color is applied.
            StoryItemKind.Emoji -> drawText(
                layout,
                color = Color.Unspecified,
                topLeft = Offset(boxLeft, boxTop),
                alpha = alpha,
            )
            StoryItemKind.Place -> {
                // Dark pill with the pin and the place name in white.
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.50f * alpha),
                    topLeft = Offset(boxLeft, boxTop),
                    size = size,
                    cornerRadius = CornerRadius(size.height / 2f),
                )
                // The pin sits at the middle of the 1.8em leading column, on the vertical center
                // line.
                drawPlacePin(
                    center = Offset(boxLeft + fontSize * 0.9f, 0f),
                    fontSize = fontSize,
                    alpha = alpha,
                )
                // Color.Unspecified keeps the style's white from textStyle.
                drawText(
                    layout,
                    color = Color.Unspecified,
                    topLeft = Offset(boxLeft + fontSize * 1.8f, -layout.size.height / 2f),
                    alpha = alpha,
                )
            }
        }
    } finally {
        // Restore even if drawing throws, so the canvas isn't left transformed.
        drawContext.canvas.restore()
        drawContext.size = savedSize
    }
}

/** Teardrop pin with a dark dot, sized from the caption's font size. Alpha is multiplied by the caption alpha. */
private fun DrawScope.drawPlacePin(center: Offset, fontSize: Float, alpha: Float) {
    // The pin runs from r above center to 1.9r below it. At a 45px font, r ≈ 19px.
    val r = fontSize * 0.42f
    val pin = Path().apply {
        moveTo(center.x, center.y + r * 1.9f)
        cubicTo(
            center.x - r * 1.25f, center.y + r * 0.5f,
            center.x - r, center.y - r * 0.6f,
            center.x, center.y - r,
        )
        cubicTo(
            center.x + r, center.y - r * 0.6f,
            center.x + r * 1.25f, center.y + r * 0.5f,
            center.x, center.y + r * 1.9f,
        )
        close()
    }
    drawPath(pin, PLACE_GOLD.copy(alpha = alpha))
    drawCircle(Color.Black.copy(alpha = 0.55f * alpha), radius = r * 0.34f, center = Offset(center.x, center.y - r * 0.2f))
}

fun DrawScope.drawStoryStrokes(strokes: List<StoryStroke>, canvas: Size) {
    for (stroke in strokes) drawStoryStroke(stroke, canvas)
}

/**
 * Smooth by midpoint quads so gesture jitter doesn't render as facets;
 * a single point falls to a dot so a tap still marks the canvas.
 */
fun DrawScope.drawStoryStroke(stroke: StoryStroke, canvas: Size) {
    val points = stroke.points
    if (points.isEmpty()) return
    // The width is a fraction of canvas width with a 1px floor. Example: 0.01 on a 1080px canvas →
    // 10.8px.
    val strokeWidth = (stroke.width * canvas.width).coerceAtLeast(1f)
    val ink = StoryInks.color(stroke.ink)

    // Point i scaled from canvas fractions to pixels.
    fun at(i: Int) = Offset(points[i].x * canvas.width, points[i].y * canvas.height)

    if (points.size == 1) {
        // The dot's diameter equals the stroke width, matching a round-capped line.
        drawCircle(ink, radius = strokeWidth / 2f, center = at(0))
        return
    }
    val path = Path()
    var previous = at(0)
    path.moveTo(previous.x, previous.y)
    for (i in 1 until points.size) {
        val current = at(i)
        // Each segment curves toward the midpoint between the previous and current point, using
        // the previous point as control. This rounds corners instead of joining raw samples.
        path.quadraticTo(previous.x, previous.y, (previous.x + current.x) / 2f, (previous.y + current.y) / 2f)
        previous = current
    }
    // The quads end at midpoints, so without this line the stroke would stop half a segment short
    // of the last point.
    path.lineTo(previous.x, previous.y)
    drawPath(path, ink, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * The overlay as one [Bitmap] sized `widthPx × heightPx` with a transparent
 * background, drawn at density 1. Null when there is nothing to draw.
 */
fun renderStoryOverlay(
    items: List<StoryItem>,
    strokes: List<StoryStroke>,
    widthPx: Int,
    heightPx: Int,
    measurer: TextMeasurer,
): Bitmap? {
    // Null only when no item has visible text and there are no strokes. An empty items list counts
    // as all blank, so empty lists in both give null.
    if (items.all { it.text.isBlank() } && strokes.isEmpty()) return null
    val bitmap = ImageBitmap(widthPx, heightPx, ImageBitmapConfig.Argb8888)
    val size = Size(widthPx.toFloat(), heightPx.toFloat())
    // Point the draw scope at a canvas over the bitmap for the duration of
    // the draw, then put its previous state back.
    val context = CanvasDrawScope()
    val canvas = Canvas(bitmap)
    // The caller's context state is captured so it can be put back once the bitmap is drawn.
    val contextDensity = context.drawContext.density
    val contextLayoutDirection = context.drawContext.layoutDirection
    val contextCanvas = context.drawContext.canvas
    val contextSize = context.drawContext.size
    // Density 1 matches storyTextMeasurer, so sp sizes equal bitmap pixels.
    context.drawContext.density = Density(1f, 1f)
    context.drawContext.layoutDirection = LayoutDirection.Ltr
    context.drawContext.canvas = canvas
    context.drawContext.size = size
    // The save/restore pairs bracket the overlay draw, so the canvas ends at its starting state.
    canvas.save()
    context.drawStoryOverlay(items, strokes, size, measurer)
    canvas.restore()
    context.drawContext.density = contextDensity
    context.drawContext.layoutDirection = contextLayoutDirection
    context.drawContext.canvas = contextCanvas
    context.drawContext.size = contextSize
    return bitmap.asAndroidBitmap()
}

/**
 * Whether [point] (in canvas pixels) falls on the item's box, given the
 * same measurement the draw pass used, so touch targets track what's
 * painted. [slopPx] pads the box for fingers.
 */
fun storyItemHit(
    item: StoryItem,
    point: Offset,
    canvas: Size,
    measurer: TextMeasurer,
    slopPx: Float,
): Boolean {
    val size = storyItemSize(item, canvas, measurer)
    val center = Offset(canvas.width * item.center.x, canvas.height * item.center.y)
    // Into the item's local frame: undo rotation, then the (pinch-resized)
    // box is half its drawn extent either side of the center.
    val dx = point.x - center.x
    val dy = point.y - center.y
    // Rotation is in radians here. The draw pass converts the same value to degrees, so both pass
    // over one angle.
    val cosA = cos(-item.rotation)
    val sinA = sin(-item.rotation)
    // This rotates the offset by −rotation, which undoes the draw transform's rotate and gives
    // coordinates along the box's own axes.
    val lx = dx * cosA - dy * sinA
    val ly = dx * sinA + dy * cosA
    // The box grows by item.scale, and the slop is added after scaling, so fingers get the same
    // padding at any zoom. Example: a 200px-wide box at scale 1.5 with 24px slop gives halfW = 150
    // + 24 = 174.
    val halfW = size.width * item.scale.coerceIn(0.3f, 12f) / 2f + slopPx
    val halfH = size.height * item.scale.coerceIn(0.3f, 12f) / 2f + slopPx
    // Edges count as hits.
    return abs(lx) <= halfW && abs(ly) <= halfH
}

/**
 * Computing in Double and narrowing to Float at the end keeps the squared terms from overflowing
 * Float.
 */
fun storyDistance(a: Offset, b: Offset) = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
