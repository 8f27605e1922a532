package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Wakes the saver on every change to the stored uploads. */
internal class SaveWakeCollector(private val uploads: OutgoingUploads) : FlowCollector<List<StoredUpload>> {

    override suspend fun emit(value: List<StoredUpload>) {
        // trySend never suspends this emission; the emitted list itself is ignored.
        uploads.saveWake.trySend(Unit)
    }
}
