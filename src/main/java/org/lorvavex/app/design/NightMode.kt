package org.lorvavex.app.design

import org.lorvavex.app.R

/** Night theme schedule modes. */
enum class NightMode(
    val id: String,
    val titleRes: Int,
) {
    /** Night theme never applies. */
    Off("off", R.string.night_off),

    /**
     * of() matches on this id string, so renaming it makes stored values fall back to Off.
     */
    Schedule("schedule", R.string.night_schedule),
    ;

    companion object {
        /** Looks a mode up by its id, falling back to [Off]. */
        fun of(id: String?): NightMode = entries.firstOrNull { it.id == id } ?: Off
    }
}
