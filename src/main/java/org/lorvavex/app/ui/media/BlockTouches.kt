package org.lorvavex.app.ui.media

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pointer handler that does nothing with the events it receives.
private val BlockTouches: PointerInputEventHandler = PointerInputEventHandler {}
