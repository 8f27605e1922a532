package org.lorvavex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.stableIndex

/** The live bubble theme for the subtree; null means the house defaults. */
val LocalBubbleColors = compositionLocalOf<BubbleColors?> { null }

/** The active bubble theme; falls back to the uncoloured house defaults. */
@Composable
fun bubbleColors(): BubbleColors = LocalBubbleColors.current ?: BubbleColors.standard()

/**
 * Name colours for the dark theme. A sender maps into this palette so the same
 * person's name keeps one colour.
 */
private val darkNames = listOf(
    0xFFE8C87A, 0xFFF08A7E, 0xFFF2A65A, 0xFF8FD694, 0xFF6FD3C6,
    0xFF7FB2F5, 0xFFA99BF2, 0xFFF28FC6, 0xFFC9C2B4, 0xFFD9A36C,
)

/** The paired light-theme set: same hues, darker shades. */
private val lightNames = listOf(
    0xFF8C6D1F, 0xFFB23A2E, 0xFFB2621A, 0xFF2E7D32, 0xFF1F7A70,
    0xFF2A5DA8, 0xFF5B45B8, 0xFFA8336E, 0xFF5A554A, 0xFF8A5A2B,
)

/**
 * The palette index for a name: the explicit idx when set (wrapped into range
 * so any value stays inside the palette), else a stable hash of [senderId].
 * Null only when neither is available.
 */
fun nameColorIndex(explicit: Int?, senderId: String?): Int? =
    when {
        // Kotlin's % keeps the dividend's sign; adding size and wrapping again maps negatives into
        // range, e.g. -3 with size 10: -3 + 10 = 7.
        explicit != null -> ((explicit % darkNames.size) + darkNames.size) % darkNames.size
        // An empty senderId counts as absent, like null.
        !senderId.isNullOrEmpty() -> stableIndex(senderId, darkNames.size)
        else -> null
    }

/**
 * The colour to render a name in. Resolves the palette slot via
 * [nameColorIndex]; with neither an explicit idx nor a senderId it falls back
 * to the theme's link colour.
 */
@Composable
fun nameColor(explicit: Int?, senderId: String?): Color {
    val i = nameColorIndex(explicit, senderId) ?: return bubbleColors().link
    // Both palettes hold ten entries, so an index sized by darkNames is valid in either set.
    val set = if (Falcon.colors.isDark) darkNames else lightNames
    return Color(set[i])
}
