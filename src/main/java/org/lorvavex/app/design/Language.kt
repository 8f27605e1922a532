package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

/** The app's language choice; [id] is what [AppLocale] stores and applies. */
enum class Language(val id: String, @StringRes val titleRes: Int) {
    System(AppLocale.SYSTEM, R.string.language_system),
    Ru("ru", R.string.language_ru),
    En("en", R.string.language_en),
    Uk("uk", R.string.language_uk);

    companion object {
        /** The language stored as [id]; null or unknown ids follow the system. */
        fun of(id: String?): Language = entries.firstOrNull { it.id == id } ?: System
    }
}
