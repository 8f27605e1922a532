/*
 * Wraps a Boolean flow so each collector sees only its true values, through FilterCollector.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(
        FilterCollector(collector)
    )
}
