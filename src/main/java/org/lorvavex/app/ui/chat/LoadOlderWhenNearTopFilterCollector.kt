package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Passes on only indices of at most 3, i.e. near the top of the list. */
internal class LoadOlderWhenNearTopFilterCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Only indices 0 to 3, the first four items, pass through.
        if (value <= 3) collector.emit(value)
    }
}
