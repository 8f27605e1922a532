package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** The configured palette, mapped from the theme key of each preferences snapshot. */
internal class AppearanceFlow(
    private val source: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Appearance> {
    override suspend fun collect(collector: FlowCollector<Appearance>) {
        // A snapshot without the theme key passes null to Appearance.of; every snapshot emits,
        // even unchanged ones.
        source
            .map { Appearance.of(it[appPreferences.themeKey]) }
            .collect(collector)
    }
}
