package org.lorvavex.app.ui.settings

/**
 * Data class, so equality and copy() involve all five fields together.
 */
data class StoreRowLayout(
    val stacked: Boolean,
    val covers: Int,
    val titleLines: Int,
    val menuWidthDp: Int,
    val menuHeightDp: Int
)
