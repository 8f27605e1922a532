package org.lorvavex.app.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The photo wallpapers' files, kept as `wp-<millis>.jpg` (see [PhotoWallpaper.FILE_NAME]) in the
 * app's private files.
 */
object WallpaperFiles {

    private const val DIR = "wallpapers"
    private const val MAX_SIDE = 2560

    /** The file a stored wallpaper name stands for. */
    fun file(context: Context, name: String): File = File(File(context.filesDir, DIR), name)

    /** Copies the picture at [uri] into a new wallpaper file, scaled down to [MAX_SIDE]; its name, or null on failure. */
    suspend fun import(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val side = maxOf(info.size.width, info.size.height)
                if (side > MAX_SIDE) {
                    decoder.setTargetSize(info.size.width * MAX_SIDE / side, info.size.height * MAX_SIDE / side)
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            val name = "wp-${System.currentTimeMillis()}.jpg"
            val target = file(context, name)
            target.parentFile?.mkdirs()
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            name
        }.getOrNull()
    }

    /** Deletes the wallpaper file [name]; nothing for null. */
    fun delete(context: Context, name: String?) {
        if (name == null) return
        file(context, name).delete()
    }
}
