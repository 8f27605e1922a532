package org.lorvavex.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Which swipe row is currently open, shared app-wide. Stores the row's
 * stable id — `null` means none are open.
 */
internal object OpenSwipeRow {
    /**
     * Snapshot state, so rows reading it recompose when another row opens. Only one id is held at
     * a time.
     */
    var current: Any? by mutableStateOf(null)
}
