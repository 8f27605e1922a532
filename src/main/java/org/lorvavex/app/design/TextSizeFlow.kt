/*
 * Cold flow of chat text size: each collect re-collects upstream preferences, with
 * TextSizeFlowCollector applying the default and clamping per snapshot.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TextSizeFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(TextSizeFlowCollector(collector, preferences))
    }
}
