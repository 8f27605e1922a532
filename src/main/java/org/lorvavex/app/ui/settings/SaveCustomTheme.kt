/*
 * Saves a newly made custom theme and makes it the current one.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomTheme

suspend fun saveCustomTheme(app: AppContainer, made: CustomTheme) {
    val saved = app.preferences.saveCustomTheme(made)
    // Selection is skipped when saving returns null.
    saved?.let { app.preferences.setCustomThemeId(it.id) }
}
