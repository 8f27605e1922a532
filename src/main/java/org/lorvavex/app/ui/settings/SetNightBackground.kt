/*
 * Stores the picked chat background as the night background preference.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.ChatBackground

suspend fun setNightBackground(app: AppContainer, picked: ChatBackground) {
    app.preferences.setNightBackground(picked)
}
