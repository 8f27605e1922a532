package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

/** A call's *maximum* video quality. [Auto] uses a 720 height; unknown ids fall back to [Auto]. */
enum class VideoQuality(val id: String, val height: Int, @StringRes val titleRes: Int) {
    /**
     * Auto has the same height as P720 but a separate id, so the two stay separate choices.
     */
    Auto("auto", 720, R.string.callquality_auto),
    P240("p240", 240, R.string.callquality_240),
    P360("p360", 360, R.string.callquality_360),
    P480("p480", 480, R.string.callquality_480),
    P720("p720", 720, R.string.callquality_720),
    P1080("p1080", 1080, R.string.callquality_1080),
    P1440("p1440", 1440, R.string.callquality_1440),
    P2160("p2160", 2160, R.string.callquality_2160);

    /** Only 4K is flagged experimental. */
    val experimental: Boolean get() = this == P2160

    companion object {
        /**
         * A null id, or one matching no entry, gives Auto.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: Auto
    }
}
