package org.lorvavex.app.ui.media

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.Download
import org.lorvavex.app.data.MediaItem

// Route the three possible media download results into the opener state.
internal suspend fun handleFileOpenDownload(
    download: Download,
    progress: MutableFloatState,
    failure: MutableState<String?>,
    context: Context,
    item: MediaItem,
    onClose: () -> Unit,
) {
    when (download) {
        is Download.Progress -> progress.floatValue = download.fraction

        is Download.Failed -> failure.value = download.reason

        is Download.Done -> {
            // Copy the downloaded file off the main thread, then open the copy in an external app.
            val shared = withContext(Dispatchers.IO) {
                // Any exception from exportCopy is caught here and becomes the generic
                // prepare-failed message instead of escaping the coroutine.
                runCatching { exportCopy(context, download.file, item.filename) }
            }
            val opened = shared.fold(
                onSuccess = { openExternally(context, it) },
                onFailure = { context.getString(R.string.file_prepare_failed) },
            )
            // A null result is treated as success and closes the opener; any returned text is
            // shown as the failure.
            if (opened == null) onClose() else failure.value = opened
        }
    }
}
