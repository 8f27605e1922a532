/*
 * Cold flow mapping stored preferences to a ChatBackground: each collection subscribes to upstream
 * anew, wrapping the downstream collector in ChatBackgroundFlowCollector.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBackgroundFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<ChatBackground> {
    override suspend fun collect(collector: FlowCollector<ChatBackground>) {
        upstream.collect(ChatBackgroundFlowCollector(collector, preferences))
    }
}
