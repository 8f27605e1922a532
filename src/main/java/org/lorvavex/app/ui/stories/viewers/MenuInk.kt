/*
 * Keeps the story action menu's fixed colors in one shared object that each menu part reads.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.ui.graphics.Color

/**
 * Fixed dark palette of the story action menu.
 */
internal object MenuInk {
    val glass = Color(0xD1141416) // translucent near-black
    val elevated = Color(0xE01C1C1F)
    val gold = Color(0xFFD5AF37)
    val text = Color(0xFFF5F5F7)
    val secondary = Color(0xFFA0A0A6)
    val danger = Color(0xFFFF5A63)
    /**
     * Derived from secondary, which is declared above so it is set first; changing secondary
     * changes this too.
     */
    val disabled = secondary.copy(alpha = 0.55f)
    val divider = Color.White.copy(alpha = 0.08f)
    val pressed = Color.White.copy(alpha = 0.07f)
    val switchOff = Color(0xFF39393D)
    val scrim = Color.Black.copy(alpha = 0.28f)
}
