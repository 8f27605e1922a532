package org.lorvavex.app.design

/**
 * The ladder of video rungs: from the capped top height down through lighter rungs to audio-only.
 */
object VideoLadder {
    /** Rung heights, highest first. */
    val heights = listOf(2160, 1440, 1080, 720, 480, 360, 240)

    /** The asked height if positive, capped at [ownHeight]; otherwise [ownHeight]. */
    fun capHeight(ownHeight: Int, askedHeight: Int): Int {
        return if (askedHeight > 0) minOf(ownHeight, askedHeight) else ownHeight
    }

    fun rungs(capHeight: Int, capFps: Int): List<VideoRung> {
        // Caps below 240 are raised, so the 240 rung is always kept.
        val cap = maxOf(240, capHeight)
        val capped = heights.filter { it <= cap }.ifEmpty { return listOf(VideoRung.AudioOnly) }
        val out = mutableListOf<VideoRung>()
        out += VideoRung(capped.first(), capFps)
        // Drop to 30 fps at the top height before dropping height.
        if (capFps > 30) out += VideoRung(capped.first(), 30)
        // rungs(720, 60) gives 720/60, 720/30, 480/30, 360/24, 240/24, 240/15, audio-only.
        for (h in capped.drop(1)) out += VideoRung(h, minOf(capFps, if (h >= 480) 30 else 24))
        if (capFps > 15) out += VideoRung(240, 15)
        out += VideoRung.AudioOnly
        return out
    }
}
