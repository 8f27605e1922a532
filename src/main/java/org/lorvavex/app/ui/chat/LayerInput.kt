package org.lorvavex.app.ui.chat

/** Everything the pop layer's geometry needs, in the layer's own space. */
data class LayerInput(
    /** The pop layer's bounds. */
    val width: Float,
    val height: Float,
    /** The status-bar band at the top of the layer. */
    val topInset: Float,
    /** The navigation band at the bottom of the layer. */
    val bottomInset: Float,
    /** The full feed area. */
    val feed: LayerRect,
    /** The tapped bubble in layer space. */
    val frame: LayerRect,
    /** Whether the pop is trailing-aligned. */
    val trailing: Boolean,
    /** The emoji bar's natural footprint. */
    val barWidth: Float,
    val barHeight: Float,
    /** The pop menu's natural footprint. */
    val menuWidth: Float,
    val menuHeight: Float,
    /** The gap kept before the feed edge. */
    val margin: Float,
    /** Spacing between bar / snapshot / menu. */
    val gap: Float,
    /** Whether the box may be shifted up at all. */
    val canShift: Boolean = true,
)
