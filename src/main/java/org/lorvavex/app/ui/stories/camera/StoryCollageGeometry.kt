package org.lorvavex.app.ui.stories.camera

import kotlin.math.roundToInt

/**
 * The arithmetic of the shooter collage: cell = unit × sector, with half a
 * [GAP] taken off every side that abuts another cell.
 */
object StoryCollageGeometry {

    /** The gutter between cells, in px at 1080 wide. */
    const val GAP = 4f

    /** The gutter scaled to a preview of the given width. */
    fun screenGap(previewWidth: Float): Float = previewWidth * GAP / 1080f

    /** The gutter's color, also used as the opaque base of every piece. */
    const val GAP_COLOR = 0xFF0D0D0F.toInt()

    /**
     * Tolerance for float fractions such as multiples of 1/3, so a cell ending within it of 0 or 1
     * counts as touching the frame edge and keeps its full extent.
     */
    private const val EDGE = 0.001f

    /**
     * A unit rect scaled to the sector and inset by half a gap on every
     * side that abuts another cell. The result is never inverted.
     */
    fun rect(
        unit: StoryRect,
        width: Float,
        height: Float,
        gap: Float,
    ): StoryRect {
        // Each neighbour gives up half, so two abutting cells are separated by exactly one GAP.
        // Example: Four's first cell becomes 0..538 × 0..958.
        val g = gap / 2f
        var l = unit.left * width
        var r = unit.right * width
        var t = unit.top * height
        var b = unit.bottom * height
        if (unit.left > EDGE) l += g
        if (unit.right < 1f - EDGE) r -= g
        if (unit.top > EDGE) t += g
        if (unit.bottom < 1f - EDGE) b -= g
        // A unit narrower than the gutter collapses to a sliver rather
        // than inverting.
        return StoryRect(l, t, maxOf(l, r), maxOf(t, b))
    }

    /**
     * [rect] on the 1080×1920 sector, rounded to whole pixels — the rect
     * a piece is composed to and drawn into.
     */
    fun pixelRect(unit: StoryRect): StoryRect =
        rect(unit, 1080f, 1920f, GAP).let { r ->
            StoryRect(
                r.left.roundToInt().toFloat(),
                r.top.roundToInt().toFloat(),
                r.right.roundToInt().toFloat(),
                r.bottom.roundToInt().toFloat(),
            )
        }

    /**
     * Aspect-fill: the destination rect of a `(contentWidth × contentHeight)`
     * image scaled to cover [into] and centered on it. Returns [into] when
     * the content has no size.
     */
    fun aspectFill(contentWidth: Float, contentHeight: Float, into: StoryRect): StoryRect {
        if (contentWidth <= 0f || contentHeight <= 0f) return into
        // Taking the larger ratio covers the whole of into, and the overflow is cropped. Example:
        // 1440×1920 into 1080×1920 gives scale 1 and 180 px beyond each side.
        val scale = maxOf(into.width / contentWidth, into.height / contentHeight)
        val w = contentWidth * scale
        val h = contentHeight * scale
        val cx = into.centerX
        val cy = into.centerY
        return StoryRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
    }
}
