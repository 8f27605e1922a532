/*
 * Turns a photo file or a plain colour into a 1080×1920 JPEG story image in app-owned storage. The
 * photo is decoded at a reduced size, rotated upright from its EXIF tag and shrunk to fit the
 * frame. It is drawn twice, first as a small blurred and darkened cover backdrop and then sharp
 * and centred on top. Both layers share one paint carrying the `storyColorMatrix` adjustment,
 * while the overlay is stretched over the whole frame without it. Intermediate bitmaps are
 * recycled as soon as the next step no longer needs them.
 */
package org.lorvavex.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Story photo rendering:
 *  - Adjust → `storyColorMatrix` color filter,
 *  - blurred 9:16 cover backdrop (cover-scale, 270×480 blur, ~0.3 black tint),
 *  - fit-inside image on top,
 *  - optional sticker/text overlay bitmap composited on the final canvas.
 *
 * Off the main thread, output ≤1080×1920.
 */
object StoryPhotoComposer {

    private const val QUALITY = 85
    /**
     * The backdrop is 9:16 at a quarter of the output size per side, so blurring stays cheap
     * before it is stretched four times to fill the frame.
     */
    private const val BACKDROP_WIDTH = 270
    private const val BACKDROP_HEIGHT = 480

    /** Decode `source` upright, render it and write it as a JPEG; null on failure. */
    suspend fun compose(
        context: Context,
        source: File,
        adjust: StoryAdjust = StoryAdjust.NEUTRAL,
        overlay: Bitmap? = null,
    ): File? = withContext(Dispatchers.IO) {
        // Any exception from decoding, file creation or compression becomes null; the inner
        // return@withContext also leaves the whole call with null.
        runCatching {
            val frame = decodeUpright(source) ?: return@withContext null
            val out = StoryFiles.new(context, "jpg")
            val rendered = composeBitmap(frame, adjust, overlay)
            out.outputStream().use { stream ->
                rendered.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)
            }
            rendered.recycle()
            // The rendered bitmap is always a new canvas, so the decoded frame is freed once it
            // has been drawn.
            if (frame !== rendered) frame.recycle()
            out
        }.getOrNull()
    }

    /** Render a Story with no image over `bgColor`, plus the optional overlay. */
    suspend fun composeBackground(
        context: Context,
        bgColor: String?,
        overlay: Bitmap? = null,
    ): File? = withContext(Dispatchers.IO) {
        runCatching {
            val W = 1080
            val H = 1920
            val rendered = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(rendered)
            canvas.drawColor(parseColor(bgColor))
            overlay?.let {
                // The overlay is stretched to 1080×1920 whatever its own aspect ratio, so callers
                // must supply a 9:16 overlay to avoid distortion.
                canvas.drawBitmap(
                    it,
                    Rect(0, 0, it.width, it.height),
                    Rect(0, 0, W, H),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }
            val out = StoryFiles.new(context, "jpg")
            out.outputStream().use { s -> rendered.compress(Bitmap.CompressFormat.JPEG, QUALITY, s) }
            rendered.recycle()
            out
        }.getOrNull()
    }

    /**
     * A null string or one Color.parseColor rejects (it throws IllegalArgumentException) both fall
     * back to the same default colour.
     */
    fun parseColor(value: String?): Int =
        runCatching { Color.parseColor(value ?: "#6366F1") }
            .getOrElse { Color.parseColor("#6366F1") }

    fun composeBitmap(frame: Bitmap, adjust: StoryAdjust, overlay: Bitmap?): Bitmap {
        val W = 1080
        val H = 1920
        // Fit-inside foreground (may downscale; upscale is a no-op).
        val fit = fitInside(frame, W, H)
        val rendered = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rendered)
        canvas.drawColor(Color.BLACK)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Backdrop and foreground share this paint, so both get the adjustment; the overlay uses
        // its own paint and stays unaltered.
        if (!adjust.isNeutral()) paint.colorFilter = ColorMatrixColorFilter(storyColorMatrix(adjust))

        // Blurred cover backdrop.
        backdrop(fit)?.let { blurred ->
            canvas.drawBitmap(
                blurred,
                Rect(0, 0, blurred.width, blurred.height),
                Rect(0, 0, W, H),
                paint,
            )
            blurred.recycle()
        }

        // Un-blurred fit-inside foreground (already fitted, centered).
        val left = ((W - fit.width) / 2f).roundToInt()
        // A 1080×810 foreground gives left 0 and top (1920−810)/2 = 555.
        val top = ((H - fit.height) / 2f).roundToInt()
        canvas.drawBitmap(fit, left.toFloat(), top.toFloat(), paint)

        overlay?.let {
            canvas.drawBitmap(
                it,
                Rect(0, 0, it.width, it.height),
                Rect(0, 0, W, H),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
        }
        if (frame !== fit) fit.recycle()
        return rendered
    }

    /** Cover-scale 270×480 + blur + ~0.3 black tint. */
    private fun backdrop(foreground: Bitmap): Bitmap? = runCatching {
        val w = BACKDROP_WIDTH
        val h = BACKDROP_HEIGHT
        val raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(raw)
        // Cover scale uses the larger ratio so the backdrop is fully covered. For 1080×810,
        // max(0.25, 0.593) = 0.593 gives about 640×480, shifted about −185 px to crop both sides
        // equally.
        val scale = max(w.toFloat() / foreground.width, h.toFloat() / foreground.height)
        val dw = foreground.width * scale
        val dh = foreground.height * scale
        val matrix = android.graphics.Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate((w - dw) / 2f, (h - dh) / 2f)
        canvas.drawBitmap(foreground, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        val blurred = StoryBlur.blur(raw)
        // StoryBlur.blur may hand back its input, so raw is freed only when a new bitmap came
        // back.
        if (blurred !== raw) raw.recycle()
        // Alpha 0x4D is 77/255, roughly 30% black over the blur.
        Canvas(blurred).drawColor(0x4D000000)
        blurred
    }.getOrNull()

    fun fitInside(source: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val ratio = min(maxWidth.toFloat() / source.width, maxHeight.toFloat() / source.height)
        // A ratio of 1 or more means the image already fits, so it is returned unscaled.
        if (ratio >= 1f) return source
        // Halve at a time to stay sharp.
        var current = source
        var scale = 1f
        // For a 4000-wide source into 1080 (ratio 0.27), one halving to 2000 happens, then a final
        // step to 1080. Sizes are always taken from the source dimensions, so rounding does not
        // accumulate.
        while (scale / 2f > ratio) {
            scale /= 2f
            val w = (source.width * scale).roundToInt().coerceAtLeast(1)
            val h = (source.height * scale).roundToInt().coerceAtLeast(1)
            val next = Bitmap.createScaledBitmap(current, w, h, true)
            if (current !== source) current.recycle()
            current = next
        }
        val w = (source.width * ratio).roundToInt().coerceAtLeast(1)
        val h = (source.height * ratio).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createScaledBitmap(current, w, h, true)
        // createScaledBitmap can return its input when sizes match, so the intermediate is kept if
        // it is the output.
        if (current !== source && current !== out) current.recycle()
        return out
    }

    /**
     * Decode at a memory-safe size and rotated upright according to the
     * EXIF orientation; null on failure.
     */
    fun decodeUpright(file: File, maxEdge: Int = 2560): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the dimensions are read and no pixels are allocated.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val sample = sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // An undecodable file yields null.
        val decoded = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return@runCatching null
        val degrees = runCatching {
            val exif = ExifInterface(file.absolutePath)
            when (
                exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            ) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (degrees == 0f) return@runCatching decoded
        val rotated = Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            android.graphics.Matrix().apply { postRotate(degrees) },
            true,
        )
        if (rotated !== decoded) decoded.recycle()
        rotated
    }.getOrNull()

    private fun sampleSize(w: Int, h: Int, maxEdge: Int): Int {
        var size = 1
        var width = w
        var height = h
        // The image is halved only while both halves stay at least maxEdge. 8000×6000 with 2560
        // gives sample 2 (4000×3000), while 6000×4000 stays at 1, so the longer edge may still
        // exceed maxEdge. When bounds are unknown (−1), the result is 1.
        while (width / 2 >= maxEdge && height / 2 >= maxEdge) {
            width /= 2
            height /= 2
            size *= 2
        }
        return size
    }

    /** Copy a gallery pick into an app-owned file. */
    suspend fun copyFromGallery(context: Context, source: Uri): File? = withContext(Dispatchers.IO) {
        runCatching {
            val out = StoryFiles.new(context, "jpg")
            context.contentResolver.openInputStream(source)?.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            } ?: return@withContext null
            out
        }.getOrNull()
    }
}

/** The canvas ColorMatrix for a dial set: saturation, then contrast, then
 *  brightness (contrast pivots at mid-grey). */
fun storyColorMatrix(adjust: StoryAdjust): ColorMatrix {
    val matrix = ColorMatrix()
    // setSaturation overwrites the matrix, so it must come before the concatenations.
    matrix.setSaturation(adjust.saturation)
    val c = adjust.contrast
    // The offset keeps mid-grey fixed. With c = 1.5 the translate is −63.75, and 127.5·1.5 − 63.75
    // = 127.5.
    val translate = (1f - c) * 127.5f
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                c, 0f, 0f, 0f, translate,
                0f, c, 0f, 0f, translate,
                0f, 0f, c, 0f, translate,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
    // Brightness is a fraction of full scale, so 0.1 adds 25.5 to each channel after contrast.
    val offset = adjust.brightness * 255f
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, offset,
                0f, 1f, 0f, 0f, offset,
                0f, 0f, 1f, 0f, offset,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
    return matrix
}
