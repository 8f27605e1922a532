package org.lorvavex.app.media

/** Fixed measures of the story canvas. */
object StoryCanvas {
    /** Pen widths in dp of the editor canvas: thin, medium, thick. */
    val BRUSH_WIDTHS = floatArrayOf(4f, 8f, 14f)
}
