package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that keeps only the upstream indices near the top of the list. */
private class LoadOlderWhenNearTopFilter(private val upstream: Flow<Int>) : Flow<Int> {
    /**
     * Each collection wraps the given collector and collects the upstream anew.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(LoadOlderWhenNearTopFilterCollector(collector))
}
