/*
 * Saves a story's media into the device gallery. The suspend function resolves the media URL and
 * collects the download flow until the first finished file. It then copies that file on the IO
 * dispatcher through a private extension. On Android 10 and newer the extension goes through
 * MediaStore; on older versions it writes straight into the public Pictures or Movies folder and
 * runs a media scan. Both paths use a fixed album subfolder, and the result is a string resource
 * ID for saved, failed or denied.
 */
package org.lorvavex.app.ui.stories.viewers

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Download
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.Story

/**
 * Save [story] to the device's photo gallery. Returns a string resource for the result.
 */
internal suspend fun saveStoryToPhotos(
    context: Context,
    app: AppContainer,
    story: Story,
): Int {
    // A null from MediaAccess.url ends the save before any download starts.
    val url = MediaAccess.url(story.mediaUrl) ?: return R.string.storyview_save_failed
    // Wait for the first finished download, skipping progress and failure states.
    val file = app.files.download(url)
        .mapNotNull { state ->
            when (state) {
                is Download.Done -> state.file
                is Download.Failed, is Download.Progress -> null
            }
        }
        .firstOrNull() ?: return R.string.storyview_save_failed

    // The copy does blocking file and content-resolver I/O, so it runs off the caller's
    // dispatcher.
    return withContext(Dispatchers.IO) {
        runCatching { file.intoGallery(context, isVideo = story.isVideoStory()) }
            .map { saved ->
                if (saved) R.string.storyview_saved else R.string.storyview_save_failed
            }
            .getOrElse { error ->
                if (error is SecurityException) {
                    // A SecurityException maps to the denied message; every other exception maps
                    // to the generic failure.
                    R.string.storyview_save_denied
                } else {
                    R.string.storyview_save_failed
                }
            }
    }
}

/**
 * Any type other than exactly "video" is saved as a JPEG image.
 */
private fun Story.isVideoStory(): Boolean = type == "video"

/** Copy a downloaded file into the device's shared `Pictures`/`Movies` folders. */
@Throws(IOException::class)
private fun File.intoGallery(context: Context, isVideo: Boolean): Boolean {
    // The name is "lorvavex-story-" plus the current epoch milliseconds, with .mp4 for video and
    // .jpg otherwise.
    val fileName = "lorvavex-story-${System.currentTimeMillis()}${if (isVideo) ".mp4" else ".jpg"}"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val mime = if (isVideo) "video/mp4" else "image/jpeg"
        val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder${File.separator}$ALBUM")
            // IS_PENDING 1 keeps the new entry hidden from other apps until the update below sets
            // it back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        // A null insert returns false without throwing, which the caller reports as a failed save.
        val uri = resolver.insert(collection, values) ?: return false
        try {
            resolver.openOutputStream(uri)?.use { out ->
                inputStream().use { input -> input.copyTo(out) }
            } ?: return false
        } catch (error: Exception) {
            // Don't leave a half-written placeholder behind.
            resolver.delete(uri, null, null)
            // Rethrowing lets the caller's runCatching choose between the denied and failed
            // messages.
            throw error
        }
        resolver.update(
            uri,
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
            null, null,
        )
        return true
    }

    // Android 9 and older: write to the public folder directly.
    val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
    @Suppress("DEPRECATION")
    val dir = File(Environment.getExternalStoragePublicDirectory(folder), ALBUM)
    // If the album folder is missing and cannot be created, the save returns false.
    if (!dir.exists() && !dir.mkdirs()) return false
    val target = File(dir, fileName)
    inputStream().use { input -> target.outputStream().use { out -> input.copyTo(out) } }
    // The scan registers the new file so it appears in gallery apps.
    @Suppress("DEPRECATION")
    MediaScannerConnection.scanFile(
        context,
        arrayOf(target.absolutePath),
        arrayOf(if (isVideo) "video/mp4" else "image/jpeg"),
        null,
    )
    return true
}

private const val ALBUM = "Falcon Black"
