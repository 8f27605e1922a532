/*
 * Deletes a custom theme from the app preferences, identified only by its id.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomTheme

internal suspend fun deleteChatTheme(app: AppContainer, theme: CustomTheme) {
    app.preferences.deleteCustomTheme(theme.id)
}
