package org.lorvavex.app.ui.common

/**
 * The visual style of a pill button.
 */
enum class PillStyle {
    /**
     * A `when` used as an expression over PillStyle must cover every entry.
     */
    Chrome,

    Outline,

    Filled,
}
