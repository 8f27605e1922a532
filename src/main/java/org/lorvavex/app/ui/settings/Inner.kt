package org.lorvavex.app.ui.settings

import org.lorvavex.app.design.CustomTheme

/** The sections that can be opened over the settings menu. */
internal sealed interface Inner {
    data object AppIcon : Inner

    data object Background : Inner

    data object Corners : Inner

    data object None : Inner

    data object Photo : Inner

    data object Night : Inner

    /**
     * Carries the theme being edited, so editors for different themes are distinct states.
     */
    data class Editor(val theme: CustomTheme) : Inner

    data class Themes(val target: ThemeTarget) : Inner
}
