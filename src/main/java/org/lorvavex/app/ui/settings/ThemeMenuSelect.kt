/*
 * Callback that plays the action haptic and then stores the theme's id in menuFor, the value the
 * other theme actions reset to null.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.FalconHaptics

internal class ThemeMenuSelect(
    private val haptics: HapticFeedback,
    private val theme: CustomTheme,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Feedback plays before menuFor changes.
        FalconHaptics.action(haptics)
        menuFor.value = theme.id
    }
}
