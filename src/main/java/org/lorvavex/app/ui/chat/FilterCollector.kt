/*
 * Suspends the caller while downstream handles a true value; a false value returns at once without
 * emitting.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

// Passes on only true values.
internal class FilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
