package org.lorvavex.app.ui.miniapp

/** One button in a native popup. */
internal data class PopupChoice(
    val id: String,
    val text: String,
    /** Render in the destructive style. */
    val destructive: Boolean = false,
    /** Render bold. */
    val bold: Boolean = false,
)
