package org.lorvavex.app.ui.miniapp

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler for the launching veil; it does nothing with the events. */
internal val LaunchingVeilPointerHandler: PointerInputEventHandler = PointerInputEventHandler {}
