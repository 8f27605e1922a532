/*
 * Turns a stream of preferences snapshots into a stream of theme settings, decoding each snapshot
 * with readThemes.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** The full [ThemeSettings], read from each preferences snapshot. */
internal class ThemeSettingsFlow(
    private val source: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<ThemeSettings> {
    override suspend fun collect(collector: FlowCollector<ThemeSettings>) {
        // Each collect call collects source again; the class keeps no state between collectors.
        source
            .map { appPreferences.readThemes(it) }
            .collect(collector)
    }
}
