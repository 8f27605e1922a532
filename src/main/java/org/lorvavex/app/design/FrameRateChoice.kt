package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

/**
 * The frame rate a call sends at. [id] is stored; [titleRes] is null for the plain numbers,
 * which are shown as [id]. [Auto] sends at 30.
 */
enum class FrameRateChoice(val id: Int, val fps: Int, @StringRes val titleRes: Int?) {
    Auto(0, 30, R.string.callquality_auto),
    Fps24(24, 24, null),
    Fps30(30, 30, null),
    Fps60(60, 60, null);

    companion object {
        /** The choice stored as [id]; unknown ids give [Auto]. */
        fun of(id: Int): FrameRateChoice = entries.firstOrNull { it.id == id } ?: Auto
    }
}
