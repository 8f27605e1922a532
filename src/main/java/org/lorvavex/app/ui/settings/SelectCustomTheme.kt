/*
 * Makes an existing custom theme current by storing only its id.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomTheme

suspend fun selectCustomTheme(app: AppContainer, custom: CustomTheme) {
    app.preferences.setCustomThemeId(custom.id)
}
