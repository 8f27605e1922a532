/*
 * Holds an axis-aligned rectangle as edge coordinates, with derived size and center.
 */
package org.lorvavex.app.ui.stories.camera

data class StoryRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width get() = right - left

    val height get() = bottom - top

    val centerX get() = (left + right) / 2f

    val centerY get() = (top + bottom) / 2f

    companion object {
        /**
         * Builds the rectangle from an origin and a size; for example, of(10, 20, 30, 40) gives
         * right 40 and bottom 60.
         */
        fun of(x: Float, y: Float, width: Float, height: Float) = StoryRect(x, y, x + width, y + height)
    }
}
