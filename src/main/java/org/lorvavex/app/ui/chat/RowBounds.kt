package org.lorvavex.app.ui.chat

/**
 * Position and size of a row, together with the stable key of its item.
 */
internal class RowBounds(val key: Any, val top: Int, val size: Int)
