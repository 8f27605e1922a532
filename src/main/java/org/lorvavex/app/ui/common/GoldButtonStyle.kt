/*
 * Closed set of gold button styles; only Elevated carries data, its border alpha.
 */
package org.lorvavex.app.ui.common

/**
 * Стиль золотой кнопки.
 */
sealed interface GoldButtonStyle {
    data object Solid : GoldButtonStyle

    data object Tinted : GoldButtonStyle

    data class Elevated(val borderAlpha: Float) : GoldButtonStyle

    data object Chrome : GoldButtonStyle
}
