package org.lorvavex.app.miniapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** MiniApp theming: Telegram-style `themeParams` maps for the page, in a dark and a light
 *  variant. Values are #RRGGBB hex. */
object MiniAppTheme {

    /** themeParams for the current UI scheme. */
    fun params(dark: Boolean): Map<String, String> = if (dark) DARK else LIGHT

    /** The same params as a JSON object, for posting to the page. */
    fun json(dark: Boolean): JsonObject = JsonObject(params(dark).mapValues { JsonPrimitive(it.value) })

    /** The current color scheme name, as Telegram expects it. */
    fun scheme(dark: Boolean): String = if (dark) "dark" else "light"

    /** A #RRGGBB theme color → opaque ARGB. */
    fun argb(hex: String): Int =
        (hex.removePrefix("#").toLong(16) or 0xFF000000L).toInt()

    /** Whether a #RRGGBB color is dark (perceived luminance < .5). */
    fun isDarkColor(hex: String): Boolean {
        // Takes six hex digits with an optional "#"; non-hex input throws NumberFormatException.
        val v = hex.removePrefix("#").toLong(16)
        val r = (v shr 16) and 0xFF; val g = (v shr 8) and 0xFF; val b = v and 0xFF
        // Rec. 709 weights on gamma-encoded channels. For #c9a227: 201/255·0.2126 + 162/255·0.7152
        // + 39/255·0.0722 ≈ 0.168 + 0.454 + 0.011 = 0.633, so it is not dark.
        val lum = r / 255.0 * 0.2126 + g / 255.0 * 0.7152 + b / 255.0 * 0.0722
        return lum < 0.5
    }

    // Keys are Telegram's themeParams field names, so JS apps read them directly.
    // TOKENS maps each key to the app palette token it corresponds to.
    val TOKENS = linkedMapOf(
        "bg_color" to "surface",
        "secondary_bg_color" to "surfaceSecondary",
        "text_color" to "textPrimary",
        "hint_color" to "textSecondary",
        "subtitle_text_color" to "textSecondary",
        "link_color" to "chatsGoldText",
        "accent_text_color" to "chatsGoldText",
        "button_color" to "accent",
        "button_text_color" to "onAccent",
        "header_bg_color" to "surface",
        "bottom_bar_bg_color" to "chatBarBackground",
        "section_bg_color" to "surfaceSecondary",
        "destructive_text_color" to "danger",
    )

    /**
     * params returns this map itself, and json keeps its insertion order. It uses the same
     * thirteen keys as TOKENS.
     */
    val DARK = linkedMapOf(
        "bg_color" to "#131315",
        "secondary_bg_color" to "#1e1d20",
        "text_color" to "#f5f3ee",
        "hint_color" to "#a8a296",
        "subtitle_text_color" to "#a8a296",
        "link_color" to "#d5af37",
        "accent_text_color" to "#d5af37",
        "button_color" to "#c9a227",
        "button_text_color" to "#0a0906",
        "header_bg_color" to "#131315",
        "bottom_bar_bg_color" to "#08090b",
        "section_bg_color" to "#1e1d20",
        "destructive_text_color" to "#e05252",
    )

    /**
     * Light variant with the same keys as DARK, so a page sees one field set in either scheme.
     */
    val LIGHT = linkedMapOf(
        "bg_color" to "#faf8f4",
        "secondary_bg_color" to "#ffffff",
        "text_color" to "#17150f",
        "hint_color" to "#5a554a",
        "subtitle_text_color" to "#5a554a",
        "link_color" to "#7a5e12",
        "accent_text_color" to "#7a5e12",
        "button_color" to "#a8851c",
        "button_text_color" to "#1a1508",
        "header_bg_color" to "#faf8f4",
        "bottom_bar_bg_color" to "#faf8f4",
        "section_bg_color" to "#ffffff",
        "destructive_text_color" to "#c33a3a",
    )
}
