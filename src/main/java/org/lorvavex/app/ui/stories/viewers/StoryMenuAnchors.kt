package org.lorvavex.app.ui.stories.viewers

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Layout coordinates of the menu's root and of the button it is anchored to.
 */
class StoryMenuAnchors {
    var root: LayoutCoordinates? = null
    var button: LayoutCoordinates? = null

    /** Button bounds in [root] space, or null until both are attached. */
    fun rect(): Rect? {
        // A detached layout cannot be measured, so a stale node yields null instead of a rect.
        val r = root?.takeIf { it.isAttached } ?: return null
        val b = button?.takeIf { it.isAttached } ?: return null
        // With clipBounds = false the full button bounds are kept even where a parent clips the
        // button.
        return r.localBoundingBoxOf(b, clipBounds = false)
    }
}
