package org.lorvavex.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/** Holds a message's layout coordinates and reports its bounds in window space while attached. */
class MessageFrame {
    var coordinates: LayoutCoordinates? = null

    fun bounds(): LayerRect? {
        // Detached coordinates give null rather than stale bounds.
        val c = coordinates?.takeIf { it.isAttached } ?: return null
        return c.boundsInWindow().toLayerRect()
    }
}
