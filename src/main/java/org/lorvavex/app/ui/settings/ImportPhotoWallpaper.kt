/*
 * Imports a picked image into a wallpaper file while tracking progress and failure in shared
 * Compose state. On success it swaps in the new pending file.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.lorvavex.app.design.WallpaperFiles

/** Imports the picked image and replaces any previous pending file with it. */
internal suspend fun importPhotoWallpaper(
  context: Context,
  uri: Uri,
  importingDelegate: MutableState<Boolean>,
  failedDelegate: MutableState<Boolean>,
  pendingDelegate: MutableState<String?>,
) {
  importingDelegate.value = true
  failedDelegate.value = false
  val file = WallpaperFiles.import(context, uri)
  importingDelegate.value = false
  // On failure the previous pending file is kept, and it is not deleted.
  if (file == null) {
    failedDelegate.value = true
  } else {
    WallpaperFiles.delete(context, pendingDelegate.value)
    pendingDelegate.value = file
  }
}
