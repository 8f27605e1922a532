package org.lorvavex.app.data

/**
 * A grid slot: [row]/[col] are the slot coordinates; [app] is the entry
 * that fills it.
 */
data class MiniAppKeyboardCell(
    val row: Int,
    val col: Int,
    val app: MiniAppRef,
)
