/*
 * Forwards a chosen built-in chat background to the app's preferences store.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.ChatBackground

suspend fun pickBuiltinTheme(app: AppContainer, picked: ChatBackground) {
    app.preferences.pickBuiltinTheme(picked)
}
