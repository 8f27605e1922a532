/*
 * Click handler that plays a tap haptic first and then passes update a copy of the preset carrying
 * the draft's id and name. Applying a preset therefore replaces the look but keeps the edited
 * theme's identity.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.FalconHaptics

internal class EditorPresetSelect(
    private val haptics: HapticFeedback,
    private val update: (CustomTheme) -> Unit,
    private val preset: CustomTheme,
    private val draft: CustomTheme,
) : () -> Unit {
    override fun invoke() {
        FalconHaptics.tap(haptics)
        update(preset.copy(id = draft.id, name = draft.name))
    }
}
