/*
 * Maps each download event onto the video player's Compose state: progress sets the fraction,
 * completion stores the file's absolute path, and failure stores the reason.
 */
package org.lorvavex.app.ui.media

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.Download

// Translate one transfer result into the video player state.
internal fun handleVideoDownload(
    download: Download,
    progress: MutableFloatState,
    localPath: MutableState<String?>,
    failure: MutableState<String?>,
) {
    // Each event writes only its own state, so earlier values such as a previous failure or path
    // stay as they were.
    when (download) {
        is Download.Progress -> progress.floatValue = download.fraction
        is Download.Done -> localPath.value = download.file.absolutePath
        is Download.Failed -> failure.value = download.reason
    }
}
