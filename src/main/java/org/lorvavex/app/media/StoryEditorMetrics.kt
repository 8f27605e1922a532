package org.lorvavex.app.media

import kotlin.math.min

/** Where the editor puts its 9:16 canvas, in dp. */
data class StoryEditorMetrics(
    val canvasWidth: Float,
    val canvasHeight: Float,
    /** Space under the caption field: the toolbar and a small gap. */
    val captionGap: Float,
)

private const val TOOLBAR = 64f
private const val CAPTION = 56f

/** The largest 9:16 canvas that fits [maxWidth] and the height left above the caption and toolbar. */
fun storyEditorMetrics(maxWidth: Float, maxHeight: Float): StoryEditorMetrics {
    val height = (maxHeight - TOOLBAR - CAPTION).coerceAtLeast(1f)
    val width = min(maxWidth, height * 9f / 16f).coerceAtLeast(1f)
    return StoryEditorMetrics(width, width * 16f / 9f, TOOLBAR + 8f)
}
