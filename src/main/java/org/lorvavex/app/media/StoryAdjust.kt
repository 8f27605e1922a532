package org.lorvavex.app.media

/**
 * Story color adjustments: a brightness offset plus contrast and saturation
 * factors, each bounded by the MIN_/MAX_ constants below.
 */
data class StoryAdjust(
    /** Brightness offset: 0 is the neutral value (see [MIN_BRIGHTNESS]/[MAX_BRIGHTNESS]). */
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
) {
    /**
     * Exact float equality, so a value like 1.0001f contrast counts as non-neutral.
     */
    fun isNeutral(): Boolean =
        brightness == 0f &&
            contrast == 1f &&
            saturation == 1f

    companion object {
        const val MIN_BRIGHTNESS: Float = -0.3f
        const val MAX_BRIGHTNESS: Float = 0.3f
        const val MIN_CONTRAST: Float = 0.7f
        const val MAX_CONTRAST: Float = 1.3f
        const val MIN_SATURATION: Float = 0f
        const val MAX_SATURATION: Float = 2f

        /**
         * Built from the defaults, so isNeutral() is true for it.
         */
        val NEUTRAL: StoryAdjust = StoryAdjust()
    }
}
