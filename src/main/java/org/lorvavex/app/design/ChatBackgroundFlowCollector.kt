/*
 * Converts each preferences snapshot into a ChatBackground and emits it downstream.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBackgroundFlowCollector(
    private val collector: FlowCollector<ChatBackground>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key may be absent, so ChatBackground.of then receives null.
        collector.emit(ChatBackground.of(value[preferences.backgroundKey]))
    }
}
