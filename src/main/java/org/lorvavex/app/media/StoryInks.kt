package org.lorvavex.app.media

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.lorvavex.app.R

/** The inks of the story text and pen tools; an ink is an index into [colors]. */
object StoryInks {
    val colors = listOf(
        Color(0xFFFFFFFF), Color(0xFF0B0B0C), Color(0xFFE0BA45), Color(0xFFFF4D57),
        Color(0xFF4A8CFF), Color(0xFF3FBF7F), Color(0xFFA77BFF),
    )
    val names = listOf(
        R.string.stories_ink_white, R.string.stories_ink_black, R.string.stories_ink_gold, R.string.stories_ink_red,
        R.string.stories_ink_blue, R.string.stories_ink_green, R.string.stories_ink_purple,
    )

    /** An unknown index falls back to the first ink. */
    fun color(ink: Int): Color = colors.getOrElse(ink) { colors[0] }

    fun isLight(ink: Int): Boolean = color(ink).luminance() > 0.5f
}
