package org.lorvavex.app.media

import androidx.compose.ui.geometry.Offset

/** One freehand pen stroke: its points, one color and a width. */
data class StoryStroke(
    val points: List<Offset>,
    val ink: Int,
    val width: Float
)
