/*
 * Streams a file as an OkHttp request body in 64 KiB chunks, flushing each chunk and passing the
 * fraction sent so far to a callback.
 */
package org.lorvavex.app.data

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Тело запроса из файла, сообщающее долю отправленного (0..1) в [onProgress]. */
internal class ProgressBody(
    private val file: File,
    private val type: MediaType,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType = type

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // The total is at least 1 so an empty file cannot divide by zero. For such a file the
        // first read returns -1, so no progress is ever reported.
        val total = contentLength().coerceAtLeast(1L)
        var sent = 0L
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, CHUNK)
                if (read == -1L) break
                sent += read
                sink.flush()
                onProgress((sent.toFloat() / total).coerceAtMost(1f))
            }
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024L
    }
}
