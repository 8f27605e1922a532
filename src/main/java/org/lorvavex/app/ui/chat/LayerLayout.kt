package org.lorvavex.app.ui.chat

/** The overlay layout. A null [bar] means the message has no emoji bar. */
data class LayerLayout(
    val visible: LayerRect,
    val snapshot: LayerRect,
    val bar: LayerRect?,
    val menu: LayerRect,
    /** How far the whole box was pulled up. */
    val shift: Float,
    /** Whether the menu is given a scrolling panel. */
    val menuScrolls: Boolean,
)
