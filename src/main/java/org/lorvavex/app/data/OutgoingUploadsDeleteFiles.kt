/*
 * Deletes the given files on the IO dispatcher; one failed delete never stops the rest.
 */
package org.lorvavex.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFiles(files: List<File>) = withContext(Dispatchers.IO) {
    files.forEach { runCatching { it.delete() } }
}
