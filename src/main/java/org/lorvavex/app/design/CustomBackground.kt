package org.lorvavex.app.design

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable

/**
 * One user-made background: a gradient of 2-4 [hexes] shown over an optional [pattern].
 */
@Serializable
data class CustomBackground(
    val hexes: List<String>,
    @Serializable(with = BackgroundPatternSerializer::class)
    val pattern: BackgroundPattern = BackgroundPattern.None,
) {
    /** The gradient colours, parsed from [hexes]. Entries that are not valid hex are dropped. */
    val colors: List<Color> get() = hexes.mapNotNull(::colorOf)

    /** True when there are two to four [hexes] and every one of them is valid hex. */
    val isValid: Boolean get() = hexes.size in 2..4 && hexes.all(::isHex)

    /** The shareable link: the link prefix, the [hexes] joined without separators, then the [pattern] id. */
    val link: String get() = "https://lorvavex.example/bg/" + hexes.joinToString("") + "" + pattern.id

    companion object {
        /** Ready-made backgrounds offered as starting points. */
        val presets: List<CustomBackground> = listOf(
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.Dots),
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.Waves),
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.Rhombus),
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.Honeycomb),
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.Stars),
            CustomBackground(listOf("", "", "", ""), BackgroundPattern.None),
        )

        /** Reads a background out of a link, or null when there isn't one to be had. */
        fun fromLink(link: String): CustomBackground? {
            val start = link.indexOf("")
            if (start < 0) return null
            // Whatever follows the marker is the payload — nothing is required around it.
            val tail = link.substring(start + 4)
            val payload = tail.substringBefore('?').substringBefore('#').split(*charArrayOf(), limit = 2)
            val raw = payload.first()
            val hexes = raw.split(*charArrayOf()).filter(::isHex)
            if (hexes.size !in 2..4) return null
            val pattern = if (payload.size > 1) BackgroundPattern.of(payload[1]) else BackgroundPattern.None
            return CustomBackground(hexes, pattern)
        }
    }
}
