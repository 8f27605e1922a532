/*
 * Stores a finished custom background, then plays a success haptic and navigates back.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomBackground
import org.lorvavex.app.design.FalconHaptics

suspend fun saveCustomBackground(
    app: AppContainer,
    ready: CustomBackground,
    haptics: HapticFeedback,
    onBack: () -> Unit,
) {
    // Suspends until storing returns, so the haptic and the navigation back come after it.
    app.preferences.setCustomBackground(ready)
    FalconHaptics.success(haptics)
    onBack()
}
