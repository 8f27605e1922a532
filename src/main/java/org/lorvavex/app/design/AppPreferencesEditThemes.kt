/*
 * Rewrites the stored theme settings through a transform, keeping the prior value in before.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun AppPreferences.applyThemeChange(
    before: Ref.ObjectRef<ThemeSettings>,
    change: (ThemeSettings) -> ThemeSettings,
    preferences: MutablePreferences,
) {
    val current = readThemes(preferences)
    // Set before the write, so the caller gets the old settings.
    before.element = current
    writeThemes(preferences, change(current))
}
