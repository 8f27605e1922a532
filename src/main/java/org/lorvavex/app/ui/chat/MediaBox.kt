package org.lorvavex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo

/**
 * Sizing rules for media rendered inside message bubbles. All sizes are in dp.
 */
object MediaBox {
    /** Lower bound of the feed-relative height cap. */
    private const val CAP_FLOOR = 120f

    /** Share of the feed height a media box may take. */
    const val FEED_SHARE = 0.55f

    /** Largest upscale of a picture relative to its pixel size. */
    const val MAX_UPSCALE = 2f

    /** Default smallest visible share of the source in [scale]. */
    const val MIN_VISIBLE = 0.75f

    val maxHeight = 320.dp
    val minWidth = 130.dp
    val minHeight = 120.dp

    /**
     * Width cap for the current screen: two thirds of the screen, kept
     * between 200 dp and 290 dp.
     */
    fun maxWidth(screenWidth: Dp): Dp = (screenWidth * 0.66f).coerceIn(200.dp, 290.dp)

    /**
     * Caps [base] at [FEED_SHARE] of [feedHeight], but never below [CAP_FLOOR].
     * Without a usable [feedHeight] (NaN or not positive), [base] is returned.
     */
    fun heightCap(base: Float, feedHeight: Float): Float =
        if (feedHeight.isNaN() || feedHeight <= 0f) base
        else minOf(base, maxOf(feedHeight * FEED_SHARE, CAP_FLOOR))

    /**
     * Size for an image of [width] x [height] px, or a full-width 4:3
     * placeholder when the dimensions are missing or not positive.
     * [feedHeight] limits the height (see [heightCap]). When [picture] is set
     * and [pixelsPerDp] is positive, the width is also limited to twice the
     * image's pixel width.
     */
    fun fit(
        width: Int?, height: Int?, screenWidth: Dp,
        feedHeight: Float = Float.NaN, pixelsPerDp: Float = 0f, picture: Boolean = true,
    ): DpSize {
        val maxW = maxWidth(screenWidth).value
        val maxH = heightCap(maxHeight.value, feedHeight)
        return if (width == null || height == null || width <= 0 || height <= 0) {
            DpSize(Dp(maxW), Dp(minOf(maxW * 0.75f, maxH)))
        } else {
            val aspect = width.toFloat() / height
            // For example, 100 px at 2.75 px per dp caps the width at about 72.7 dp, before the
            // floors below apply.
            val widthCap = if (picture && pixelsPerDp > 0f) minOf(maxW, width * 2f / pixelsPerDp) else maxW
            var w = widthCap
            var h = w / aspect
            if (h > maxH) {
                h = maxH
                w = h * aspect
            }
            // Widening a very tall image keeps the height cap, so the aspect ratio is lost: aspect
            // 0.2 under a 320 cap gives 64 x 320, then 130 x 320.
            val floorWidth = minOf(minWidth.value, maxW)
            if (w < floorWidth) {
                h = minOf(maxH, floorWidth / aspect)
                w = floorWidth
            }
            val floorHeight = minOf(minHeight.value, maxH)
            // Wide images lose their aspect ratio here too: aspect 5 at 290 wide gives 58, which
            // is raised to 120.
            if (h < floorHeight) h = floorHeight
            DpSize(Dp(w), Dp(h))
        }
    }

    /**
     * Scale between a source of [sw] x [sh] and a destination of [dw] x [dh]:
     * the larger of the x/y ratios, limited so that at least [minVisible] of
     * the source stays visible, and never above [maxScale]. Returns 1 for any
     * non-positive size.
     */
    fun scale(
        sw: Float, sh: Float, dw: Float, dh: Float,
        minVisible: Float = MIN_VISIBLE, maxScale: Float = Float.POSITIVE_INFINITY,
    ): Float {
        // This also keeps the ratios below free of division by zero.
        if (sw <= 0f || sh <= 0f || dw <= 0f || dh <= 0f) return 1f
        val scaleX = dw / sw
        val scaleY = dh / sh
        // For example, a 100 x 100 source into 200 x 100 gives ratios 2 and 1. The result is 1.33
        // rather than 2, so 75 of the 100 source rows stay visible.
        return minOf(minOf(maxOf(scaleX, scaleY), minOf(scaleX, scaleY) / minVisible), maxScale)
    }
}

/** Feed height in dp: window height minus the system bars and the fixed surrounding chrome. */
@Composable
fun feedHeightDp(): Float {
    val density = LocalDensity.current
    val windowHeightPx = LocalWindowInfo.current.containerSize.height
    // Before the window is measured the container height is 0, so fall back to the configuration's
    // screen height.
    val windowDp =
        if (windowHeightPx > 0) windowHeightPx / density.density
        else LocalConfiguration.current.screenHeightDp.toFloat()
    val barsDp = (WindowInsets.statusBars.getTop(density) + WindowInsets.navigationBars.getBottom(density)) / density.density
    return feedHeightFor(windowDp, barsDp)
}

/**
 * For example 800 - 48 - 124 gives 628. Nothing clamps the result, so a small window can make it
 * negative.
 */
fun feedHeightFor(windowDp: Float, barsDp: Float): Float = windowDp - barsDp - FEED_CHROME_DP

private const val FEED_CHROME_DP = 124f

/** Most album cells shown; the rest are counted on the last cell's "+N". */
private const val ALBUM_CELLS = 10

/**
 * How many cells each album row holds for [count] items: rows of at most three, shorter rows
 * first, e.g. 4 → [2, 2], 5 → [2, 3], 7 → [2, 2, 3]. At most [ALBUM_CELLS] cells in all.
 */
fun albumRows(count: Int): List<Int> {
    val shown = count.coerceIn(0, ALBUM_CELLS)
    if (shown == 0) return emptyList()
    val rows = (shown + 2) / 3
    val base = shown / rows
    val longer = shown % rows
    return List(rows) { row -> if (row >= rows - longer) base + 1 else base }
}

/**
 * The height in dp of each row of [albumRows] ([count] items) in an album [width] wide with
 * [gap] between cells: square cells, scaled down together so the album fits [cap] dp.
 */
fun albumRowHeights(count: Int, width: Dp, cap: Float, gap: Dp): List<Float> {
    val rows = albumRows(count)
    val heights = rows.map { n -> (width.value - gap.value * (n - 1)) / n }
    val total = heights.sum() + gap.value * (rows.size - 1).coerceAtLeast(0)
    if (total <= cap || total <= 0f) return heights
    val factor = (cap - gap.value * (rows.size - 1).coerceAtLeast(0)).coerceAtLeast(0f) / heights.sum()
    return heights.map { it * factor }
}
