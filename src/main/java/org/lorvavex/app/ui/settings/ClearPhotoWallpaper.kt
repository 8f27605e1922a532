/*
 * Clears the stored photo wallpaper, then plays a tap haptic and calls onBack, only after the
 * suspending preference write returns.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics

/** Removes the photo wallpaper and goes back. */
internal suspend fun clearPhotoWallpaper(
  app: AppContainer,
  haptics: HapticFeedback,
  onBack: () -> Unit,
) {
  app.preferences.setPhotoWallpaper(null)
  FalconHaptics.tap(haptics)
  onBack()
}
