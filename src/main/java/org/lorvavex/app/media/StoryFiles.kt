package org.lorvavex.app.media

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * App-owned files of stories in the making: camera shots, gallery copies, overlays and composed media.
 * They live under filesDir, so a queued story survives a restart until it is published or cancelled.
 */
object StoryFiles {
    private const val DIR = "stories"

    /** A new, not yet existing file with the given extension. */
    fun new(context: Context, extension: String): File {
        val dir = File(context.applicationContext.filesDir, DIR).apply { mkdirs() }
        return File(dir, "${UUID.randomUUID()}.$extension")
    }

    /** Delete the file at [path]; null or a missing file is ignored. */
    fun remove(path: String?) {
        if (path != null) runCatching { File(path).delete() }
    }
}
