/*
 * Updates settings by passing null, then value, and returns the resulting User.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User

internal suspend fun updateFirstSetting(
    app: AppContainer,
    value: Boolean,
): User = app.api.updateSettings(null, value)
