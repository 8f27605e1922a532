/*
 * Gives each settings section a tint: three fixed colors, plus account and danger, which come from
 * the Falcon theme.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.lorvavex.app.design.Falcon

/** Tints for the settings sections. */
internal object SettingsTint {
    val privacy = Color(0xFF6E8FD6)
    val appearance = Color(0xFFA987D6)   // lilac
    val data = Color(0xFF5FA88A)
    /**
     * These getters are composable, so they can only be read inside composition and follow the
     * current theme.
     */
    val account @Composable get() = Falcon.colors.accent
    val danger @Composable get() = Falcon.colors.danger
}
