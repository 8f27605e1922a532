/*
 * Lists the chat background choices, each with a saved id, a title string resource and two colour
 * values, one for the dark theme and one for the light theme. of turns a saved id back into an
 * entry.
 */
package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

/**
 * Фоны чата: id для хранения, название и цвета для тёмной и светлой темы.
 */
enum class ChatBackground(
    val id: String,
    @StringRes val titleRes: Int,
    val dark: Long,
    val light: Long,
) {
    Plain("obsidian", R.string.bg_obsidian, 0xFF080807u.toLong(), 0xFFFAF8F4u.toLong()),
    Ember("ember", R.string.bg_ember, 0xFF140F08u.toLong(), 0xFFFBF4E6u.toLong()),
    Smoke("smoke", R.string.bg_smoke, 0xFF1D1C1Au.toLong(), 0xFFF2F1EFu.toLong()),
    Bronze("bronze", R.string.bg_bronze, 0xFF181206u.toLong(), 0xFFF7EEDDu.toLong()),
    Midnight("midnight", R.string.bg_midnight, 0xFF0A0A0Cu.toLong(), 0xFFF1F3F8u.toLong()),
    Carbon("carbon", R.string.bg_carbon, 0xFF000000u.toLong(), 0xFFE8E8E8u.toLong()),
    Sand("sand", R.string.bg_sand, 0xFF1A1710u.toLong(), 0xFFF5EDD9u.toLong()),
    Oil("oil", R.string.bg_oil, 0xFF050505u.toLong(), 0xFFF7F7F7u.toLong());

    companion object {
        /**
         * A null or unknown id falls back to Plain, whose saved id is "obsidian".
         */
        fun of(id: String?): ChatBackground = entries.find { it.id == id } ?: Plain
    }
}
