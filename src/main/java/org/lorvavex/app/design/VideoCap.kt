package org.lorvavex.app.design

/**
 * A video size cap: a height and a frame rate. The width follows at 16:9, rounded down to even.
 */
data class VideoCap(val height: Int, val fps: Int) {
    /**
     * Integer division truncates: 720 gives 1280, 480 gives 853, rounded down to 852.
     */
    val width: Int get() = (height * 16 / 9) / 2 * 2
}
