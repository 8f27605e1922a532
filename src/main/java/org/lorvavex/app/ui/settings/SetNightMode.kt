/*
 * Writes the chosen night mode to the app's preferences store.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.NightMode

suspend fun setNightMode(app: AppContainer, mode: NightMode) {
    app.preferences.setNightMode(mode)
}
