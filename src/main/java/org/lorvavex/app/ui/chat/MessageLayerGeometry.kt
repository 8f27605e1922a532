package org.lorvavex.app.ui.chat

internal const val ONLY_PANEL_MIN_CELL_DP = 40f

fun layoutMessageLayer(input: LayerInput): LayerLayout? {
    // A frame that doesn't overlap the feed gets no layer.
    val clipped = input.frame.intersect(input.feed) ?: return null
    // Emoji bar sits above the lifted message bubble and only exists when it has a height.
    // clipped.top is never inflated to reserve space for it, so short messages stay at their true top.
    val hasBar = input.barHeight > 0f
    val barReserve = if (hasBar) input.barHeight + input.gap else 0f
    val menuReserve = input.menuHeight + input.gap + input.margin
    val enclosed = input.height - input.bottomInset - clipped.bottom
    // Only lift when the actions can't fit below; when they fit, keep the message exactly in place.
    val shift = if (!input.canShift || enclosed >= menuReserve) 0f else {
        val upForMenu = menuReserve - enclosed
        // Lift only as far as the space above allows, keeping room for the bar.
        val availableUp = clipped.top - (input.topInset + input.margin + barReserve)
        // availableUp is floored at 0, so shift is never negative and never moves the message
        // down.
        upForMenu.coerceAtMost(availableUp.coerceAtLeast(0f))
    }
    val bubble = clipped.shiftedUp(shift)
    val bar =
        if (!hasBar) null
        else {
            val barTop = (bubble.top - input.gap - input.barHeight).coerceAtLeast(input.topInset + input.margin)
            LayerRect.of(sideX(bubble, input.barWidth, input.trailing, input.width, input.margin), barTop, input.barWidth, input.barHeight)
        }
    val maxBottom = input.height - input.bottomInset - input.margin
    val minTop = if (bar != null) bar.bottom + input.gap else input.topInset + input.margin
    var actionTop = bubble.bottom + input.gap
    var actionHeight = input.menuHeight
    // Slide the card back up so it stays fully on screen when it fits.
    if (actionTop + actionHeight > maxBottom) actionTop = maxBottom - actionHeight
    var compressed = false
    // The space between the bar and the bottom edge is too small for the card. The card is pinned
    // under the bar and shrunk to fit, never below 0, and flagged compressed.
    if (actionTop < minTop) {
        actionTop = minTop
        actionHeight = (maxBottom - minTop).coerceAtLeast(0f)
        compressed = actionHeight < input.menuHeight
    }
    val actions = LayerRect.of(sideX(bubble, input.menuWidth, input.trailing, input.width, input.margin), actionTop, input.menuWidth, actionHeight)
    return LayerLayout(clipped, bubble, bar, actions, shift, compressed)
}

/** Layer emoji panel, clamped on screen between the insets and margins. */
fun layoutEmojiPanel(bar: LayerRect, height: Float, topInset: Float, bottomInset: Float, margin: Float, maxHeight: Float): LayerRect {
    val usable = height - bottomInset - margin - (topInset + margin)
    // panelHeight is never negative, even when the insets leave no usable space.
    val panelHeight = maxHeight.coerceAtMost(usable).coerceAtLeast(0f)
    val top = bar.top
        .coerceAtMost(height - bottomInset - margin - panelHeight)
        .coerceAtLeast(topInset + margin)
    return LayerRect(bar.left, top, bar.right, top + panelHeight)
}

private fun sideX(anchor: LayerRect, w: Float, trailing: Boolean, width: Float, margin: Float): Float {
    val pref = if (trailing) anchor.right - w else anchor.left
    val max = width - margin - w
    // When w cannot fit between the two margins, pin to the left margin instead of calling
    // coerceIn with an empty range.
    return if (max < margin) margin else pref.coerceIn(margin, max)
}

/** Columns from width via minimum cell size, between 1 and 8. */
fun onlyPanelColumns(innerWidth: Float, minCell: Float): Int =
    if (minCell <= 0f || innerWidth <= 0f) 8 else (innerWidth / minCell).toInt().coerceIn(1, 8)

/** Panel height = rows needed for the items (at least one row) plus padding. */
fun onlyPanelHeight(count: Int, innerWidth: Float, minCell: Float, pad: Float): Float {
    val cols = onlyPanelColumns(innerWidth, minCell)
    // Ceiling division: 10 items in 8 columns need 2 rows, and 0 items still get 1 row.
    val rows = (count.coerceAtLeast(1) + cols - 1) / cols
    val cell = innerWidth / cols
    return rows * cell + pad
}

fun layerMenuHeight(itemsHeight: Float, edited: Boolean, scale: Float = 1f): Float =
    itemsHeight + if (edited) scale * (EDITED_HEADER_DP + EDITED_DIVIDER_DP) else 0f

internal const val EDITED_HEADER_DP = 30f
internal const val EDITED_DIVIDER_DP = 0.5f
