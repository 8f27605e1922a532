/*
 * Writes the chosen appearance option to the app's preferences store.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Appearance

suspend fun setAppearance(app: AppContainer, option: Appearance) {
    app.preferences.setAppearance(option)
}
