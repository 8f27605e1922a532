/*
 * Enumerates the theme choices, each pairing its stored id with a title string resource.
 */
package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

enum class Appearance(val id: String, @param:StringRes val titleRes: Int) {
    System("system", R.string.theme_system),
    Dark("dark", R.string.theme_dark),
    Light("light", R.string.theme_light);

    companion object {
        /**
         * A null or unknown id falls back to Dark.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: Dark
    }
}
