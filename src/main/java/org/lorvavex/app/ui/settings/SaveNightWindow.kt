package org.lorvavex.app.ui.settings

import androidx.compose.runtime.State
import org.lorvavex.app.data.AppContainer

/** Saves one edge of the night-mode window, keeping the other edge as it is. */
internal suspend fun saveNightWindow(
  choosingStart: Boolean,
  app:           AppContainer,
  minute:        Int,
  toDelegate: State<Int>,
  fromDelegate: State<Int>,
) {
  // Choosing the start keeps the current end; otherwise the current start is kept.
  if (choosingStart) {
    app.preferences.setNightWindow(minute, toDelegate.value)
  } else {
    app.preferences.setNightWindow(fromDelegate.value, minute)
  }
}
