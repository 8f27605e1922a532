/*
 * Wraps a flow of pending upload lists so that collecting it converts each emitted list into
 * stored uploads through StoredMappingCollector.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The upstream [PendingUpload] lists, mapped to [StoredUpload]s. */
class MappedUploadFlow(private val upstream: Flow<List<PendingUpload>>) : Flow<List<StoredUpload>> {

    override suspend fun collect(collector: FlowCollector<List<StoredUpload>>) {
        // Each call to collect starts its own upstream collection, and nothing is cached between
        // collectors.
        upstream.collect(StoredMappingCollector(collector))
    }
}
