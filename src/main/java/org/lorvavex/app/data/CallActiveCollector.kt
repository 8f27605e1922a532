/*
 * Adapts a collector of booleans to call states, forwarding true for every state except Idle.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.calls.CallState

class CallActiveCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        collector.emit(value !is CallState.Idle)
    }
}
