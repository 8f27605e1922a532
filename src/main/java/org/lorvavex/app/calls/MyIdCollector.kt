/*
 * Stores each emitted id in service.myId, replacing the previous value even with null.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

/** Запоминаем свой id, когда узнали. */
class MyIdCollector(
    private val service: GroupCallService,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        service.myId = value
    }
}
