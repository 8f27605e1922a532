package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list of [PendingUpload]s to their [StoredUpload] form. */
class StoredMappingCollector(private val downstream: FlowCollector<List<StoredUpload>>) :
    FlowCollector<List<PendingUpload>> {

    override suspend fun emit(value: List<PendingUpload>) {
        // The mapped list keeps the order and size of the pending list.
        downstream.emit(value.map(PendingUpload::stored))
    }
}
