package org.lorvavex.app.ui.chat

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * Reads a local video's display size and writes a JPEG poster frame into [dir].
 * Returns null when the video can't be read or no size can be found.
 */
fun describeLocalVideo(file: File, dir: File): VideoFacts? {
    val m = MediaMetadataRetriever()
    return try {
        // The temp file is created only after the source opens; any failure, including its
        // creation, returns null.
        m.setDataSource(file.path)
        dir.mkdirs()
        facts(m, dir, File.createTempFile("poster", ".jpg", dir))
    } catch (ex: Exception) {
        null
    } finally {
        // A failed release is ignored so it cannot replace the result.
        runCatching { m.release() }
    }
}

internal fun facts(m: MediaMetadataRetriever, dir: File, target: File): VideoFacts? {
    // Missing or non-numeric metadata reads as 0.
    fun meta(k: Int) = m.extractMetadata(k)?.toIntOrNull() ?: 0
    var w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
    var h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
    // A video rotated by 90 or 270 degrees is shown with width and height swapped.
    if (meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0) {
        val t = w; w = h; h = t
    }
    val ms = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
    // A 1.5 s video gives 750_000 µs; a 10 s one is capped at 1_000_000.
    val us = (ms * 1000 / 2).coerceAtMost(POSTER_AT_US)
    val frame = grabFrame(m, us)
    val frameW = frame?.width ?: 0
    val frameH = frame?.height ?: 0

    // Without a written poster the temp file is removed.
    val poster = frame?.let {
        val out = runCatching {
            dir.mkdirs()
            FileOutputStream(target).use { o -> it.compress(Bitmap.CompressFormat.JPEG, POSTER_QUALITY, o) }
            target
        }.getOrNull()
        // The frame is recycled whether or not the write succeeded.
        it.recycle()
        out
    }
    if (poster == null) target.delete()

    // Dimensions can be missing from the container and still be present in the frame.
    if (w <= 0 || h <= 0) {
        if (frameW <= 0 || frameH <= 0) {
            // The poster is dropped as well, because a size is required.
            target.delete()
            return null
        }
        w = frameW
        h = frameH
    }

    return VideoFacts(w, h, poster)
}

/** Returns a frame scaled to fit within [POSTER_SIDE_PX], never larger. */
private fun grabFrame(m: MediaMetadataRetriever, us: Long): Bitmap? {
    // API 27+ can scale during decode, so the full-size frame is never allocated.
    if (Build.VERSION.SDK_INT >= 27) {
        // If the scaled call fails or returns null, the full-size path below is tried.
        runCatching { m.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, POSTER_SIDE_PX, POSTER_SIDE_PX) }.getOrNull()?.let { return it }
    }
    var bmp = runCatching { m.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }.getOrNull() ?: return null
    // Scale the full-size frame down here.
    val big = maxOf(bmp.width, bmp.height)
    if (big <= POSTER_SIDE_PX) return bmp
    // A 1920x1080 frame gives k = 1/3, so 640x360.
    val k = POSTER_SIDE_PX.toFloat() / big
    val scaled = Bitmap.createScaledBitmap(
        bmp,
        (bmp.width * k).toInt().coerceAtLeast(1),
        (bmp.height * k).toInt().coerceAtLeast(1),
        true,
    )
    // createScaledBitmap can return its input; recycling that would free the result.
    if (scaled !== bmp) bmp.recycle()
    return scaled
}

/** Latest point the poster frame is taken from; shorter videos use their midpoint. */
private const val POSTER_AT_US = 1_000_000L

private const val POSTER_QUALITY = 78

private const val POSTER_SIDE_PX = 640
