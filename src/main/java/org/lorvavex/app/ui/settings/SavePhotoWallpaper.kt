/*
 * Builds a PhotoWallpaper from the pending file and the slider states, stores it, sets the applied
 * flag, plays a success haptic and goes back.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.PhotoWallpaper

/** Saves the pending wallpaper with its brightness and blur, marks it applied, and goes back. */
internal suspend fun savePhotoWallpaper(
  app: AppContainer,
  file: String,
  haptics: HapticFeedback,
  onBack: () -> Unit,
  brightnessDelegate: MutableIntState,
  blurDelegate: MutableIntState,
  appliedDelegate: MutableState<Boolean>,
) {
  // Brightness is held as a percent and stored as a fraction, so 80 becomes 0.8. Blur is stored
  // unscaled, so 12 becomes 12.0.
  val wallpaper = PhotoWallpaper(
    file,
    brightnessDelegate.intValue / 100.0,
    blurDelegate.intValue.toDouble(),
  )
  app.preferences.setPhotoWallpaper(wallpaper)
  // The flag is set before onBack so that the dispose effect keeps this file instead of deleting
  // it.
  appliedDelegate.value = true
  FalconHaptics.success(haptics)
  onBack()
}
