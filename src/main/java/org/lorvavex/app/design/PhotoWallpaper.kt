package org.lorvavex.app.design

import kotlinx.serialization.Serializable

/** A user-provided photo chat background stored as a local file. */
@Serializable
data class PhotoWallpaper(
    val file: String,
    val brightness: Double = DEFAULT_BRIGHTNESS,
    val blur: Double = 0.0,
) {
    /**
     * Brightness must lie within -0.4..0.1 and blur within 0..20, both inclusive, and the file
     * must be a bare wp-<digits>.jpg name.
     */
    val isValid: Boolean
        get() = FILE_NAME.matches(file) && brightness in MIN_BRIGHTNESS..MAX_BRIGHTNESS && blur in 0.0..MAX_BLUR

    companion object {
        /** Accepted wallpaper file names. */
        val FILE_NAME = Regex("^wp-\\d{1,20}\\.jpg\$")

        const val DEFAULT_BRIGHTNESS = -0.15
        const val MIN_BRIGHTNESS = -0.4
        const val MAX_BRIGHTNESS = 0.1
        const val MAX_BLUR = 20.0
    }
}
