/*
 * Notes socket up and down changes in the call timeline, only while a call is active.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

internal class AttachSocketStateCollector(private val service: CallService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (service.inCall()) service.timeline.note(if (value) "сокет на связи" else "сокет пропал")
    }
}
