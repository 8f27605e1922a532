package org.lorvavex.app.design

/**
 * Looks built in ThemeSettings from a background alone leave theme null.
 */
data class ThemeLook(val background: LookBackground, val theme: CustomTheme? = null)
