/*
 * Cold flow of the chosen Language: every collect runs the upstream preferences flow again,
 * decoding each snapshot through LanguageFlowCollector.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Language> {
    override suspend fun collect(collector: FlowCollector<Language>) {
        upstream.collect(LanguageFlowCollector(collector, preferences))
    }
}
