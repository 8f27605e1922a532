/*
 * When the effect is disposed, deletes the pending imported file unless the applied flag is true,
 * which savePhotoWallpaper sets after storing it.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.lorvavex.app.design.WallpaperFiles

/** Deletes an imported file that the user leaves before applying. */
class PhotoWallpaperDisposeEffect(
  private val context: Context,
  private val appliedDelegate: MutableState<Boolean>,
  private val pendingDelegate: MutableState<String?>,
) : DisposableEffectResult {
  override fun dispose() {
    // An applied file is referenced by the saved preference, so deleting it here would leave the
    // wallpaper pointing at nothing.
    if (!appliedDelegate.value) {
      WallpaperFiles.delete(context, pendingDelegate.value)
    }
  }
}
