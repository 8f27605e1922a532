/*
 * Decodes each preferences snapshot into a Language and emits it downstream.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlowCollector(
    private val collector: FlowCollector<Language>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key passes null to Language.of.
        collector.emit(Language.of(value[preferences.languageKey]))
    }
}
