package org.lorvavex.app.ui.stories

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Marks the story as pressed until the finger lifts. */
internal suspend fun PressGestureScope.handleStoryPress(pressed: MutableState<Boolean>, offset: Offset) {
    pressed.value = true
    // tryAwaitRelease returns on release or cancel alike, so pressed is cleared either way.
    tryAwaitRelease()
    pressed.value = false
}
