/*
 * Holds a rectangle by its four edges and derives size, emptiness, overlap and offset copies, each
 * as a new value.
 */
package org.lorvavex.app.ui.chat

import kotlin.math.max
import kotlin.math.min

/**
 * A rectangle in the pop layer's own space.
 */
data class LayerRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    /**
     * Zero or negative extent on either axis counts as empty.
     */
    fun isEmpty(): Boolean = width <= 0f || height <= 0f

    /**
     * Returns null when the overlap has no area, such as rectangles that only touch along an edge.
     */
    fun intersect(other: LayerRect): LayerRect? {
        val r = LayerRect(
            max(left, other.left), max(top, other.top),
            min(right, other.right), min(bottom, other.bottom),
        )
        return r.takeIf { !it.isEmpty() }
    }

    fun shiftedUp(dy: Float): LayerRect = LayerRect(left, top - dy, right, bottom - dy)
    fun translated(dx: Float, dy: Float): LayerRect = LayerRect(left + dx, top + dy, right + dx, bottom + dy)

    companion object {
        // Builds from origin and size; of(10f, 20f, 30f, 40f) gives right 40 and bottom 60.
        fun of(x: Float, y: Float, w: Float, h: Float) = LayerRect(x, y, x + w, y + h)
    }
}
