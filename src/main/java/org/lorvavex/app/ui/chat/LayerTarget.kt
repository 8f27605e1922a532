package org.lorvavex.app.ui.chat

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Everything needed to materialise a pop, captured once at the tap. The geometry
 * is in the layer's own space.
 */
data class LayerTarget(
    val messageId: String,
    val channel: Boolean,
    val trailing: Boolean,
    /** The bubble's frame in the layer's own space. */
    val frame: LayerRect,
    /** The feed band. */
    val feed: LayerRect,
    /** The content capture; null when there is none. */
    val snapshot: ImageBitmap?,
    val keyboardWasOpen: Boolean,
    /** The status-bar band height in the layer's space. */
    val topInset: Float,
    /** The navigation-bar band height. */
    val bottomInset: Float,
)
