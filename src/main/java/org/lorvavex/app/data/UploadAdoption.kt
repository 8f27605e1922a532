package org.lorvavex.app.data

import java.io.File
import kotlin.jvm.internal.Ref

/** Restores stored uploads into [alive], counting the ones that cannot be restored in [lost]. */
internal class UploadAdoption(
    private val records: List<StoredUpload>,
    private val lost: Ref.IntRef,
    private val alive: MutableList<PendingUpload>,
) {

    /**
     * Appends to alive and adds to lost without resetting either, so repeated calls accumulate.
     */
    fun restoreAll() {
        for (upload in records) {
            // A null result counts as lost; restored uploads keep the order of records.
            when (val restored = upload.restore(::fileExists)) {
                null -> lost.element++
                else -> alive.add(restored)
            }
        }
    }

    // Whether a file exists at the given path.
    private fun fileExists(path: String): Boolean = File(path).exists()
}
