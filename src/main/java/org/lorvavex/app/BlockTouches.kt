package org.lorvavex.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Empty pointer handler: takes the touches so they don't reach the content beneath.
internal val blockTouches = PointerInputEventHandler { }
