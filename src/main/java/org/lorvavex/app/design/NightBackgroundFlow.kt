/*
 * Streams the stored night chat background as ChatBackground values, read from a preferences flow.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class NightBackgroundFlow(
    private val source: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<ChatBackground> {

    override suspend fun collect(collector: FlowCollector<ChatBackground>) {
        // A missing key falls back to Carbon's id, unlike AppPreferences.nightBackground, which
        // emits null; every preference change re-emits.
        source.map { it[appPreferences.nightBackgroundKey] }
            .collect { id -> collector.emit(ChatBackground.of(id ?: ChatBackground.Carbon.id)) }
    }
}
