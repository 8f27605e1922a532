/*
 * Lists the wallpaper patterns, each pairing the string id that is stored and serialized with a
 * title resource.
 */
package org.lorvavex.app.design

import androidx.annotation.StringRes
import kotlinx.serialization.Serializable
import org.lorvavex.app.R

/**
 * Serialized by id through BackgroundPatternSerializer rather than by enum name, so encoded values
 * follow the id strings.
 */
@Serializable(with = BackgroundPatternSerializer::class)
enum class BackgroundPattern(val id: String, @param:StringRes val titleRes: Int) {
    None("none", R.string.pattern_none),
    Dots("dots", R.string.pattern_dots),
    Rhombus("rhombus", R.string.pattern_rhombus),
    Waves("waves", R.string.pattern_waves),
    Stars("stars", R.string.pattern_stars),
    Honeycomb("honeycomb", R.string.pattern_honeycomb),
    Grid("grid", R.string.pattern_grid),
    Hatch("hatch", R.string.pattern_hatch),
    Circles("circles", R.string.pattern_circles),
    Triangles("triangles", R.string.pattern_triangles),
    Crosses("crosses", R.string.pattern_crosses),
    Zigzag("zigzag", R.string.pattern_zigzag),
    ;

    companion object {
        /**
         * A null or unknown id falls back to None, so an unrecognized value still decodes.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: None
    }
}
