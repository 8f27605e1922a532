package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters `true` emissions from a Boolean flow and passes them to the
 * downstream collector. Only `true` values propagate — `false` is ignored.
 */
class FilteringCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Downstream only ever receives true; false emissions stop here and never reach it.
        if (value) collector.emit(value)
    }
}
