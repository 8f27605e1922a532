package org.lorvavex.app.calls

/** The plain rules of screen sharing in one-to-one and group calls. */
object ScreenShareRules {
    /** The longest side of a shared screen frame. */
    const val MAX_SIDE = 1280

    /**
     * The camera state told to the peer: while the screen is shared its frames go through the
     * video track, so the peer's video stays on.
     */
    fun cameraAnnouncement(cameraOn: Boolean, screenOn: Boolean): Boolean = cameraOn || screenOn

    /** Our own tile shows the camera only while it is on and the screen is not shared. */
    fun showsOwnCamera(cameraOn: Boolean, screenOn: Boolean): Boolean = cameraOn && !screenOn

    /**
     * The capture size for a screen of [width]×[height]: scaled down so the longer side is at most
     * [MAX_SIDE], keeping the aspect ratio, with even sides (encoders need them).
     */
    fun captureSize(width: Int, height: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return MAX_SIDE to MAX_SIDE * 9 / 16
        val scale = minOf(1.0, MAX_SIDE.toDouble() / maxOf(width, height))
        fun even(v: Double) = maxOf(2, (v.toInt() / 2) * 2)
        return even(width * scale) to even(height * scale)
    }

    /** The set of participants sharing their screen after [from] turned sharing [on] or off. */
    fun nextSharers(current: Set<String>, from: String, on: Boolean): Set<String> =
        if (on) current + from else current - from

    /** The widest a control button may be with [buttons] in the row, in dp. */
    fun buttonWidthDp(buttons: Int): Int = if (buttons <= 1) 96 else minOf(72, 340 / buttons)
}
