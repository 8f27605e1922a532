package org.lorvavex.app.data

/**
 * One menu button entry: the text shown and the mini app it opens.
 */
data class MiniAppMenuButton(
    val text: String,
    val app: MiniAppRef,
)
