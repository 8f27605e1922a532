/*
 * Maps a call-state flow to booleans lazily: each collect wraps the downstream collector in a new
 * CallActiveCollector.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.calls.CallState

class CallActiveFlow(
    private val flow: Flow<CallState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(CallActiveCollector(collector))
}
