package org.lorvavex.app.ui.stories.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.media.StoryFiles

/**
 * Composites the two captured frames into one 1080×1920 story photo: the main frame filling the
 * canvas, with the other camera's frame as a circular photo bubble on a white ring over a soft
 * drop shadow.
 *
 * Returns a JPEG file, or null when decoding or writing fails.
 */
object StoryDualComposer {
    /**
     * Bakes [shot] into one story photo with the bubble centered at ([centerX], [centerY]) as
     * fractions of the canvas. Returns the composed JPEG, or null.
     */
    suspend fun compose(
        context: Context,
        shot: StoryDualCameraController.Shot,
        centerX: Float,
        centerY: Float,
    ): File? = withContext(Dispatchers.IO) {
        // Any exception from decoding, drawing or writing becomes null through getOrNull.
        runCatching {
            // Each frame is mirrored when it came from the front camera.
            val main = decode(shot.main, shot.mainIsFront, maxEdge = 1920) ?: return@runCatching null
            // The canvas is always 1080×1920. Black shows only where the aspect-filled main frame
            // leaves a gap.
            val canvas = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            Canvas(canvas).apply {
                drawColor(Color.BLACK)
                val fit = StoryCollageGeometry.aspectFill(main.width.toFloat(), main.height.toFloat(), StoryRect(0f, 0f, 1080f, 1920f))
                drawBitmap(
                    main,
                    null,
                    RectF(fit.left, fit.top, fit.right, fit.bottom),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )
                // Recycled right after drawing, so it is freed before the bubble frame is decoded.
                // A recycled bitmap must not be drawn again.
                main.recycle()
                // Bubble radius and ring width at story scale (1080 × the geometry ratios).
                val radius = 172.8f
                val ring = 7.02f
                // 172.8 − 7.02 = 165.78. The max calls keep the ring and the photo at least 1
                // pixel.
                val inner = max(1f, radius - max(1f, ring))
                // Fractions map to pixels; for example, 0.5, 0.5 gives 540, 960.
                val circleX = centerX * 1080f
                val circleY = centerY * 1920f

                // Soft drop shadow under the bubble.
                drawCircle(
                    circleX,
                    circleY + 8.64f,
                    radius,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.argb(90, 0, 0, 0)
                        maskFilter = BlurMaskFilter(21.6f, BlurMaskFilter.Blur.NORMAL)
                    },
                )
                // White ring, then the circular bubble photo on top of it.
                drawCircle(circleX, circleY, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
                // The bubble comes from the other camera, so its mirroring is the inverse of the
                // main frame's. Its max edge is round(331.56) = 332. If decoding fails, the plain
                // white disc stays.
                decode(shot.bubble, !shot.mainIsFront, maxEdge = (inner * 2f).roundToInt())?.let { bubble ->
                    // Aspect-fill the bubble photo into its inscribed circle.
                    val fill = StoryCollageGeometry.aspectFill(bubble.width.toFloat(), bubble.height.toFloat(), StoryRect(circleX - inner, circleY - inner, circleX + inner, circleY + inner))
                    drawCircle(
                        circleX,
                        circleY,
                        inner,
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                            // The matrix scales the bitmap into the fill rect, and the circle
                            // clips it. The white disc underneath shows as the 7.02 ring.
                            shader = BitmapShader(bubble, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                                setLocalMatrix(
                                    Matrix().apply {
                                        setScale(fill.width / bubble.width, fill.height / bubble.height)
                                        postTranslate(fill.left, fill.top)
                                    },
                                )
                            }
                        },
                    )
                    bubble.recycle()
                }
            }
            val file = StoryFiles.new(context, "jpg")
            FileOutputStream(file).use { canvas.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            canvas.recycle()
            // An empty output is deleted and reported as null.
            if (file.length() == 0L) { file.delete(); null } else file
        }.getOrNull()
    }

    /** Decodes a capture upright, mirrored when [mirror] is set (front-camera frames). */
    private fun decode(
        file: File,
        mirror: Boolean,
        maxEdge: Int,
    ): Bitmap? = when {
        mirror -> StoryShotDecoder.uprightMirrored(file, maxEdge)
        else -> StoryShotDecoder.upright(file, maxEdge)
    }

    private const val QUALITY = 90
}
