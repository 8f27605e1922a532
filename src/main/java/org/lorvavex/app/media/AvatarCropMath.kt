package org.lorvavex.app.media

/**
 * Pure geometry behind the avatar cropper: quarter-turn rotation,
 * horizontal mirror, 1..5× zoom, and pan, kept as pure data functions.
 *
 * Coordinate conventions:
 *  - source: the source bitmap, width x height
 *  - view: the screen-space crop window (a [diameter] square) whose centre is
 *    (cx, cy); pan offsets are expressed about this centre
 *  - output: the out x out output bitmap
 * Every transform is a 2x3 affine matrix stored row-major as
 * [a, b, tx, c, d, ty]: x' = a*x + b*y + tx, y' = c*x + d*y + ty.
 */
object AvatarCropMath {

    const val MAX_ZOOM = 5f

    /** Edge length, in pixels, of the square output avatar. */
    const val OUTPUT = 512

    /** Maximum edge length, in pixels, of the working source bitmap. */
    const val MAX_EDGE = 2048

    /** Source dimensions after applying [quarterTurns]. */
    fun turnedSize(width: Int, height: Int, quarterTurns: Int): Pair<Int, Int> {
        // floorMod keeps negative counts in 0..3, so -1 becomes 3.
        val q = Math.floorMod(quarterTurns, 4)
        return if (q % 2 == 1) height to width else width to height
    }

    /**
     * Scale that makes the turned source exactly cover the crop window at
     * zoom 1 (it touches both window edges, never leaving a gap);
     * guarded against a degenerate zero-size source.
     */
    fun baseScale(width: Int, height: Int, quarterTurns: Int, diameter: Float): Float {
        val (nw, nh) = turnedSize(width, height, quarterTurns)
        // Dividing by the shorter turned edge makes that edge equal the diameter. Example:
        // 4000x3000 at diameter 300 gives 0.1, a 400x300 image. The floor of 1 avoids division by
        // zero.
        return diameter / minOf(nw, nh).coerceAtLeast(1)
    }

    /**
     * [state] clamped to the rules: zoom in [1..MAX_ZOOM]; pan offsets in
     * ±(scaled content extent - diameter) / 2 about the window centre, so the
     * crop rect can never expose a gap.
     */
    fun clamp(
        state: AvatarCropState, width: Int, height: Int, diameter: Float,
    ): AvatarCropState {
        val zoom = state.zoom.coerceIn(1f, MAX_ZOOM)
        val (nw, nh) = turnedSize(width, height, state.quarterTurns)
        val base = baseScale(width, height, state.quarterTurns, diameter)
        val scale = base * zoom
        // Half the overhang of the scaled content past the window. Example: 4000x3000 source,
        // diameter 300, zoom 2 gives scale 0.2, so (800 - 300) / 2 = 250. The floor at 0 keeps the
        // range valid for coerceIn, which throws when its lower bound exceeds the upper.
        val limX = ((nw * scale - diameter) / 2f).coerceAtLeast(0f)
        val limY = ((nh * scale - diameter) / 2f).coerceAtLeast(0f)
        return state.copy(
            quarterTurns = Math.floorMod(state.quarterTurns, 4),
            zoom = zoom,
            offsetX = state.offsetX.coerceIn(-limX, limX),
            offsetY = state.offsetY.coerceIn(-limY, limY),
        )
    }

    /** One quarter turn; resets pan (the bounds change with the turn). */
    fun rotate(state: AvatarCropState): AvatarCropState =
        state.copy(quarterTurns = Math.floorMod(state.quarterTurns + 1, 4), offsetX = 0f, offsetY = 0f)

    /** Horizontal mirror; conjugates the turn and negates the pan on X. */
    fun mirror(state: AvatarCropState): AvatarCropState =
        state.copy(
            mirrored = !state.mirrored,
            quarterTurns = Math.floorMod(-state.quarterTurns, 4),
            offsetX = -state.offsetX,
        )

    private fun identity() = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)

    /** Returns the affine that applies [inner] first, then [outer]. */
    private fun compose(outer: DoubleArray, inner: DoubleArray): DoubleArray {
        return doubleArrayOf(
            outer[0] * inner[0] + outer[1] * inner[3], outer[0] * inner[1] + outer[1] * inner[4],
            outer[0] * inner[2] + outer[1] * inner[5] + outer[2],
            outer[3] * inner[0] + outer[4] * inner[3], outer[3] * inner[1] + outer[4] * inner[4],
            outer[3] * inner[2] + outer[4] * inner[5] + outer[5],
        )
    }

    /**
     * Source -> view affine: mirror horizontally, then turn, then scale by
     * the composite scale, centring the turned source on (cx + offsetX,
     * cy + offsetY).
     */
    fun viewTransform(
        state: AvatarCropState, width: Int, height: Int, diameter: Float, cx: Float, cy: Float,
    ): DoubleArray {
        var m = identity()
        var w = width.toDouble()
        var h = height.toDouble()
        if (state.mirrored) {
            // (x, y) -> (w - x, y) mirrors within the same 0..w span, before any turn.
            m = compose(doubleArrayOf(-1.0, 0.0, w, 0.0, 1.0, 0.0), m)
        }
        repeat(Math.floorMod(state.quarterTurns, 4)) {
            // Quarter turn: (x, y) -> (y, w - x); w,h swap for the next turn.
            m = compose(doubleArrayOf(0.0, 1.0, 0.0, -1.0, 0.0, w), m)
            val t = w
            w = h
            h = t
        }
        // baseScale uses only the shorter edge, so the raw turn count gives the same value. After
        // the loop w and h hold the turned size, which is what centres the image here.
        val scale = baseScale(width, height, state.quarterTurns, diameter).toDouble() * state.zoom
        m = compose(
            doubleArrayOf(
                scale, 0.0, cx + state.offsetX - w * scale / 2,
                0.0, scale, cy + state.offsetY - h * scale / 2,
            ),
            m,
        )
        return m
    }

    /**
     * Source -> output affine: the view transform for a window centred in the
     * [diameter] square, scaled so the window spans [out] pixels.
     */
    fun outputTransform(
        state: AvatarCropState,
        width: Int,
        height: Int,
        diameter: Float,
        out: Int = OUTPUT,
    ): DoubleArray {
        val c = diameter / 2f
        val toView = viewTransform(state, width, height, diameter, c, c)
        // The window spans 0..diameter in view space, so this maps it onto 0..out; diameter 300
        // and out 512 give about 1.707.
        val scale = out / diameter.toDouble()
        return compose(doubleArrayOf(scale, 0.0, 0.0, 0.0, scale, 0.0), toView)
    }

    /** Maps an output pixel back to source coordinates by inverting the output transform. */
    fun sourcePoint(
        state: AvatarCropState,
        width: Int,
        height: Int,
        diameter: Float,
        outX: Double,
        outY: Double,
        out: Int = OUTPUT,
    ): Pair<Double, Double> {
        val m = outputTransform(state, width, height, diameter, out)
        // Inverts the 2x2 linear part by Cramer's rule and applies it to the point minus the
        // translation.
        val det = m[0] * m[4] - m[3] * m[1]
        val dx = outX - m[2]
        val dy = outY - m[5]
        return ((m[4] * dx - m[1] * dy) / det) to
            ((-m[3] * dx + m[0] * dy) / det)
    }

    /**
     * Rotation (degrees, clockwise) and mirror implied by an EXIF orientation
     * value.
     */
    fun exifFix(orientation: Int): Pair<Int, Boolean> = when (orientation) {
        // Codes outside 2..8, including NORMAL, give no rotation and no mirror.
        2 -> 0 to true    // FLIP_HORIZONTAL
        3 -> 180 to false // ROTATE_180
        4 -> 180 to true  // FLIP_VERTICAL
        5 -> 270 to true  // TRANSPOSE
        6 -> 90 to false  // ROTATE_90
        7 -> 90 to true   // TRANSVERSE
        8 -> 270 to false // ROTATE_270
        else -> 0 to false
    }
}
