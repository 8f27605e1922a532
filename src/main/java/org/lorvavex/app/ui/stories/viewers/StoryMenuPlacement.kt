/*
 * Holds the story menu position that storyMenuPlacement computes from the anchor button.
 */
package org.lorvavex.app.ui.stories.viewers

/**
 * When built by storyMenuPlacement, maxHeight is never negative and pivotX stays within 0..1.
 */
data class StoryMenuPlacement(
    val x: Float,
    val edge: Float,
    val opensDown: Boolean,
    val maxHeight: Float,
    val pivotX: Float,
)
