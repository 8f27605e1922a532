package org.lorvavex.app.media

/**
 * The 8 gradient backgrounds of the custom-emoji compositor, together with
 * the glyph and shadow proportions. Colours are ARGB longs.
 */
object EmojiBackgrounds {
    /** Each pair is the gradient start and end colour for one background. */
    val COLORS: List<Pair<Long, Long>> = listOf(
        0xFFE9C46AL to 0xFFB8860BL,
        0xFFC08457L to 0xFF7A4A25L,
        0xFF4A4A4FL to 0xFF1C1C1FL,
        0xFF1F2A44L to 0xFF0B0F1AL,
        0xFF2E7D5BL to 0xFF0F3D2CL,
        0xFF9B2C3AL to 0xFF4A1018L,
        0xFF2F5DA8L to 0xFF13284FL,
        0xFF7A4FA0L to 0xFF3A2150L,
    )

    /** Glyph size as a share of the square canvas. */
    const val EMOJI_SHARE = 0.62f

    /** Shadow blur radius as a share of the canvas edge. */
    const val SHADOW_RADIUS_SHARE = 0.02f

    /** Shadow alpha. */
    const val SHADOW_ALPHA = 0.25f
}
