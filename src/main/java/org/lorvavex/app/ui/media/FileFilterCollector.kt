package org.lorvavex.app.ui.media

import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Download

// Passes on only the file of each finished download.
private class FileFilterCollector(private val collector: FlowCollector<File>) : FlowCollector<Download> {
    override suspend fun emit(value: Download) {
        // Progress and Failed are dropped, so downstream sees no error, only no file.
        if (value is Download.Done) collector.emit(value.file)
    }
}
