package org.lorvavex.app.ui.common

/** Visual variant of a section title. */
enum class SectionTitleStyle {
    /**
     * Entry order fixes ordinals, so reordering changes ordinal-based comparisons.
     */
    Caps,

    Plain,

    Small,

    Letter,
}
