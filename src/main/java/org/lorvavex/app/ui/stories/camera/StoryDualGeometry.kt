package org.lorvavex.app.ui.stories.camera

import kotlin.math.max
import kotlin.math.min

/**
 * Pure picture-in-picture layout geometry for the dual-camera bubble. All bounds are for the
 * bubble's center. While dragging, the bubble may cross the whole preview ([dragBounds]);
 * [bubbleBounds] keeps it clear of the top bar and the controls.
 */
internal object StoryDualGeometry {
    /** Bubble diameter as a fraction of preview width. */
    const val BUBBLE_RATIO = 0.32f

    /** Accent-ring thickness as a fraction of preview width. */
    const val RING_RATIO = 0.0065f

    /** Inset from the left/right/bottom edges. */
    const val MARGIN = 14f

    /** Height of the top bar overlay. */
    const val TOP_BAR = 42f

    /** Height of the bottom control bar overlay. */
    const val CONTROLS = 104f

    /**
     * Allowed center bounds for the bubble at rest: inset by [MARGIN] from the sides and bottom,
     * below the top bar and above the controls.
     */
    fun bubbleBounds(
        previewWidth: Float,
        previewHeight: Float,
        screenHeight: Float,
        topPadding: Float,
        controlsBottom: Float,
    ): StoryRect {
        // For example, a 360 preview gives a size of 115.2, left 71.6 and right 288.4.
        val size = previewWidth * BUBBLE_RATIO
        val left = MARGIN + size / 2f
        // The max keeps right ≥ left when the preview is too narrow, collapsing the range to one
        // column.
        val right = max(left, previewWidth - MARGIN - size / 2f)
        // The top clears the padding, the top bar, a 12 gap and half the bubble.
        val y = topPadding + TOP_BAR + 12f + size / 2f
        // The controls' top edge in screen coordinates, with a 6 gap above it.
        val controlsTopPx = screenHeight - controlsBottom - CONTROLS - 6f
        val safeBottom = min(previewHeight - MARGIN, controlsTopPx)
        // The max keeps bottom ≥ top, so clampY stays well defined on short previews.
        val bottom = max(y, safeBottom - size / 2f)
        return StoryRect(left, y, right, bottom)
    }

    /**
     * Allowed center bounds for the bubble **during a drag**: anywhere the whole bubble stays
     * inside the preview.
     */
    fun dragBounds(previewWidth: Float, previewHeight: Float): StoryRect {
        val size = previewWidth * BUBBLE_RATIO
        // Keeps the center half a bubble from each edge. The max calls prevent inverted bounds
        // when the preview is smaller than the bubble.
        return StoryRect(size / 2f, size / 2f, max(size / 2f, previewWidth - size / 2f), max(size / 2f, previewHeight - size / 2f))
    }

    /** Clamp a center Y into the allowed bounds. */
    fun clampY(y: Float, bounds: StoryRect): Float = min(max(y, bounds.top), bounds.bottom)

    /** Clamp a center X into the allowed bounds. */
    fun clampX(x: Float, bounds: StoryRect): Float = min(max(x, bounds.left), bounds.right)

    /** Default anchor: the top-left corner of [bounds]. */
    fun defaultCenterX(bounds: StoryRect): Float = bounds.left

    fun defaultCenterY(bounds: StoryRect): Float = bounds.top
}
