package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Follows the signed-in owner and adopts the uploads stored for it. */
internal class UploadOwnerCollector(
    private val uploads: OutgoingUploads,
    private val known: Ref.BooleanRef,
    private val previous: Ref.ObjectRef<String?>,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        val read = uploads.readUploads(value)
        // When the owner changes, the previous owner's uploads are dropped.
        val changed = known.element && value != previous.element
        if (changed) uploads.dropAll()
        uploads.owner = value
        // A null owner adopts nothing, though its uploads were still read.
        if (value != null) uploads.adopt(read)
        known.element = true
        previous.element = value
    }
}
