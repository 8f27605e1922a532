package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps [FilteringCollector] around a [Flow] of Booleans, so only `true`
 * values reach the collector.
 */
class FilteredFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector, so separate collectors share no filtering
        // state.
        flow.collect(FilteringCollector(collector))
    }
}
