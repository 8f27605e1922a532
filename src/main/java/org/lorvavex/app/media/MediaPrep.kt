/*
 * Turns user-picked photos and videos into JPEG files in the app cache, doing the work on the IO
 * dispatcher. preparePhoto reads the bytes once and picks a power-of-two sample size from the
 * image bounds. It then decodes, shrinks the result with fitInto, rotates it by the EXIF
 * orientation tag and re-encodes it. videoThumbnail grabs a frame and sends it through the same
 * fitInto. Failures in either come back as null rather than as exceptions.
 */
package org.lorvavex.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-encodes photos through [Bitmap] so EXIF metadata (GPS, orientation, …)
 * is stripped on encode.
 */
object MediaPrep {

    const val MAX_PHOTO_EDGE = 2560
    const val PHOTO_QUALITY = 92

    /**
     * Any exception inside runCatching yields null, and each early return@withContext exits the
     * whole call with null.
     */
    suspend fun preparePhoto(context: Context, source: Uri): File? = withContext(Dispatchers.IO) {
        runCatching {
            // The whole stream is buffered because the same bytes are decoded twice and read again
            // for EXIF; a null stream gives a null result.
            val bytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
                ?: return@withContext null

            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

            val decode = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_PHOTO_EDGE)
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
                ?: return@withContext null

            // Bake the EXIF orientation into the pixels so the output needs no EXIF at all.
            val upright = fitInto(decoded, MAX_PHOTO_EDGE)
            // Rotation runs after scaling, so it works on the smaller bitmap.
            val oriented = applyOrientation(upright, bytes)

            val out = File.createTempFile("photo", ".jpg", context.cacheDir)
            out.outputStream().use { stream ->
                oriented.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, stream)
            }
            if (oriented !== decoded) decoded.recycle()
            out
        }.getOrNull()
    }

    suspend fun videoThumbnail(context: Context, source: Uri): File? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, source)
            val frame = retriever.frameAtTime ?: return@withContext null
            val scaled = fitInto(frame, 1280)
            val out = File.createTempFile("thumb", ".jpg", context.cacheDir)
            out.outputStream().use { stream ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            }
            out
        } catch (error: Throwable) {
            null
        } finally {
            // Errors from release are swallowed so they cannot replace the result already
            // computed.
            runCatching { retriever.release() }
        }
    }

    suspend fun durationSeconds(context: Context, source: Uri): Double? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, source)
            // The duration is in milliseconds, so "1500" becomes 1.5; a missing or non-numeric
            // value gives null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()?.let { it / 1000.0 }
        } catch (error: Throwable) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved edges at or above target. For
     * 8000x6000 with 2560, the halves 4000 and 3000 pass, giving 2; the next halves, 2000 and
     * 1500, fail, so the loop stops.
     */
    internal fun sampleSize(width: Int, height: Int, target: Int): Int {
        var size = 1
        var w = width
        var h = height
        while (w / 2 >= target && h / 2 >= target) {
            size *= 2
            w /= 2
            h /= 2
        }
        return size
    }

    /**
     * Scales so the longest edge equals maxEdge while keeping the aspect ratio, so 4000x3000 at
     * 2560 becomes 2560x1920. It returns the same instance when the bitmap is already small
     * enough.
     */
    internal fun fitInto(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxEdge) return bitmap
        val scale = maxEdge.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    internal fun applyOrientation(bitmap: Bitmap, original: ByteArray): Bitmap {
        // Only the three pure rotations are handled; mirrored or unreadable tags count as 0,
        // leaving the bitmap untouched.
        val degrees = runCatching {
            when (ExifInterface(original.inputStream())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
