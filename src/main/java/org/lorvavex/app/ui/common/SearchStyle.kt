package org.lorvavex.app.ui.common

/** Visual variant of a search field. */
enum class SearchStyle {
    /**
     * Entry order fixes ordinals, so reordering changes ordinal-based comparisons.
     */
    Glass,

    Chrome,
}
