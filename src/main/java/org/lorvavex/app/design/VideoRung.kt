package org.lorvavex.app.design

/**
 * One rung: `(height, fps)` with the audio-only degenerate `(0, 0)`. An unspecified [maxBitrate] takes
 * the height/fps-derived [bitrate].
 */
data class VideoRung(val height: Int, val fps: Int, val maxBitrate: Int = bitrate(height, fps)) {
    /**
     * Any zero height counts as audio-only, whatever the fps.
     */
    val audioOnly: Boolean get() = height == 0

    /** Human-readable `360p/24`-style label (or `audio-only`). */
    val label: String get() = if (audioOnly) "audio-only" else "${height}p/$fps"

    companion object {
        /**
         * bitrate(0, 0) is also 0, so this matches the default.
         */
        val AudioOnly = VideoRung(0, 0, 0)

        /** Bitrate cap by height: ×1.5 above 30 fps, ×2/3 below 24 fps. */
        fun bitrate(height: Int, fps: Int): Int {
            if (height <= 0) return 0
            val base = when {
                // Each band holds one ladder height: 240, 360, 480, 720, 1080, 1440, 2160.
                height < 300 -> 350_000
                height < 420 -> 700_000
                height < 600 -> 1_200_000
                height < 900 -> 2_500_000
                height < 1200 -> 5_000_000
                height < 1800 -> 9_000_000
                else -> 20_000_000
            }
            return when {
                // 720p: 60 fps gives 3_750_000, 15 fps gives 1_666_666 after integer division.
                fps > 30 -> base * 3 / 2
                fps < 24 -> base * 2 / 3
                else -> base
            }
        }
    }
}
