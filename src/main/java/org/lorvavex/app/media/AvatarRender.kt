/*
 * Produces avatar bitmaps: it loads a picked image at a bounded size with its EXIF orientation
 * applied, then draws it through affine matrices from AvatarCropMath, either for the on-screen
 * preview or for a square black-backed result. It can also draw an emoji avatar on a two-color
 * vertical gradient and write any bitmap to a JPEG file in the cache. Call loadForCrop (or
 * upright) before viewMatrix or crop, because both take their width and height from the
 * already-rotated bitmap. selfTest runs crop, emoji and jpeg on fixed inputs and reports one
 * summary line.
 */
package org.lorvavex.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Рендер аватарки поверх [AvatarCropMath]: запись пикселей через матрицу, загрузка исходника
 * с EXIF-поворотом, сборка emoji-аватарки, JPEG-экспорт и [selfTest] для строки AVATAR_SELFTEST.
 */
object AvatarRender {
    private const val TAG = "FalconAvatar"

    // Первые шесть коэффициентов — две верхние строки аффинной матрицы.
    private fun matrixOf(values: DoubleArray): Matrix = Matrix().apply {
        // Android's Matrix takes nine floats in row-major order, so the fixed bottom row 0, 0, 1
        // keeps the transform affine.
        setValues(floatArrayOf(values[0].toFloat(), values[1].toFloat(), values[2].toFloat(), values[3].toFloat(), values[4].toFloat(), values[5].toFloat(), 0f, 0f, 1f))
    }

    /**
     * Загрузка снимка: EXIF-поворот печётся в пиксели, большая сторона ограничена 2048px.
     * При ошибке чтения — null.
     */
    suspend fun loadForCrop(context: Context, source: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // The whole stream is read into memory because the same bytes are decoded twice and
            // then read again for EXIF.
            val bytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
                ?: return@withContext null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // The sample doubles only while the next halving would still leave at least 2048px.
            // For a longest side of 5000, sample 2 gives 2500, and 5000/4 = 1250 stops the loop.
            while (longest / (sample * 2) >= 2048) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return@withContext null
            // Subsampling only reaches a power of two, so an exact scale follows. For 2500x1875, f
            // = 0.8192 gives 2048x1536.
            val scaled = if (maxOf(decoded.width, decoded.height) > 2048) {
                val f = 2048f / maxOf(decoded.width, decoded.height)
                // The minimum of 1 stops a very thin image from scaling to a zero dimension.
                Bitmap.createScaledBitmap(decoded, (decoded.width * f).toInt().coerceAtLeast(1), (decoded.height * f).toInt().coerceAtLeast(1), true)
            } else decoded
            // A missing or unreadable EXIF block counts as normal orientation.
            val orientation = runCatching {
                ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            // Rotation runs after downscaling, so it works on at most 2048px per side.
            upright(scaled, orientation)
        } catch (t: Throwable) {
            // Throwable is caught, so out-of-memory errors also end in a logged null.
            Log.w(TAG, "снимок не прочитан", t); null
        }
    }

    /**
     * Returns the same instance when no change is needed. Otherwise it mirrors first and then
     * rotates, and createBitmap sizes the output to the rotated bounds, so 90 or 270 degrees swaps
     * width and height.
     */
    fun upright(bitmap: Bitmap, orientation: Int): Bitmap {
        val (rotate, mirror) = AvatarCropMath.exifFix(orientation)
        if (rotate == 0 && !mirror) return bitmap
        val m = Matrix().apply {
            if (mirror) postScale(-1f, 1f)
            if (rotate != 0) postRotate(rotate.toFloat())
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }

    /** Матрица экранного превью по [AvatarCropMath.viewTransform]. */
    fun viewMatrix(state: AvatarCropState, bitmap: Bitmap, diameter: Float, cx: Float, cy: Float): Matrix =
        matrixOf(AvatarCropMath.viewTransform(
            state, bitmap.width, bitmap.height, diameter, cx, cy,
        ))

    /** Кадрирование → [out]×[out] аватарка на чёрном фоне. */
    fun crop(bitmap: Bitmap, state: AvatarCropState, diameter: Float, out: Int = 512): Bitmap {
        val result = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Any part of the square that the transformed image does not cover stays black.
        canvas.drawColor(Color.BLACK)
        val matrix = matrixOf(AvatarCropMath.outputTransform(state, bitmap.width, bitmap.height, diameter, out))
        canvas.drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return result
    }

    /**
     * Emoji-аватарка: вертикальный градиент из палитры [EmojiBackgrounds.COLORS] и эмодзи
     * по центру с лёгкой тенью.
     */
    fun emoji(emoji: String, background: Int, size: Int = 512): Bitmap {
        // The index is clamped, so a negative value uses the first palette pair and a value past
        // the end uses the last.
        val (top, bottom) = EmojiBackgrounds.COLORS[background.coerceIn(0, EmojiBackgrounds.COLORS.lastIndex)]
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val bg = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, size.toFloat(), top.toInt(), bottom.toInt(), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bg)
        val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // At size 512 the glyph is 317.44px. The shadow blurs 10.24px, sits 5.12px lower and
            // has alpha 63 of 255.
            textSize = size * 0.62f
            textAlign = Paint.Align.CENTER
            setShadowLayer(size * 0.02f, 0f, size * 0.02f / 2f, Color.argb(63, 0, 0, 0))
        }
        val metrics = glyph.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline until
        // the glyph's box is centered vertically.
        canvas.drawText(emoji, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, glyph)
        return out
    }

    /** JPEG во временный файл в кэше, без изменения размера: `compress(JPEG, quality, …)`. */
    suspend fun jpeg(context: Context, bitmap: Bitmap, quality: Int): File = withContext(Dispatchers.IO) {
        // createTempFile picks a unique name each call, and the caller must delete the file.
        val file = File.createTempFile("avatar", ".jpg", context.cacheDir)
        file.outputStream().use { stream -> bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream) }
        file
    }

    /**
     * Самопроверка: известный опорный кадр → crop → проверка пикселей → emoji → JPEG → декод
     * размеров обратно. Возвращает строку `AVATAR_SELFTEST …` и пишет её в лог.
     */
    suspend fun selfTest(context: Context): String = withContext(Dispatchers.Default) {
        // Checks add messages here instead of stopping, so one run reports every mismatch.
        val failures = mutableListOf<String>()

        // Опорный кадр 400x200: четыре цветных квадранта.
        val base = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        val quad = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        Canvas(base).run {
            val p = Paint()
            // Red is top-left, green top-right, blue bottom-left and yellow bottom-right, so a
            // wrong rotation or mirror shows up as a wrong color.
            p.color = quad[0]; drawRect(0f, 0f, 200f, 100f, p)
            p.color = quad[1]; drawRect(200f, 0f, 400f, 100f, p)
            p.color = quad[2]; drawRect(0f, 100f, 200f, 200f, p)
            p.color = quad[3]; drawRect(200f, 100f, 400f, 200f, p)
        }

        // Состояние по умолчанию с поворотом и зеркалом, зажатое под кадр 300 поверх 400x200.
        val state = AvatarCropMath.clamp(
            AvatarCropMath.mirror(AvatarCropMath.rotate(AvatarCropState())),
            base.width, base.height, 300f,
        )

        val out = crop(base, state, diameter = 300f)
        if (out.width != 512 || out.height != 512)
            failures += "crop ${out.width}x${out.height}"

        // Пиксели у углов результата сверяются с исходником в точке, куда их отображает матрица.
        for ((ox, oy) in listOf(8 to 8, 503 to 8, 8 to 503, 503 to 503)) {
            val src = AvatarCropMath.sourcePoint(state, base.width, base.height, 300f, ox + 0.5, oy + 0.5)
            // The mapped point is clamped into the 400x200 bounds before reading the expected
            // color.
            val expected = base.getPixel(src.first.toInt().coerceIn(0, 399), src.second.toInt().coerceIn(0, 199))
            val actual = out.getPixel(ox, oy)
            if (!near(actual, expected)) failures += "crop ($ox,$oy) ждали ${hex(expected)} получили ${hex(actual)}"
        }

        val emojiOut = emoji("😀", background = 6)
        if (emojiOut.width != 512 || emojiOut.height != 512)
            failures += "emoji ${emojiOut.width}x${emojiOut.height}"
        // Левый верх — в стороне от глифа в центре: там сам градиент.
        val corner = emojiOut.getPixel(4, 4)
        // At (4,4) a vertical gradient is still close to its top color, hence the tighter
        // tolerance of 24.
        if (!near(corner, EmojiBackgrounds.COLORS[6].first.toInt(), 24)) failures += "emoji фон ${hex(corner)}"
        // If the center matches the background within 24 on every channel, no glyph was drawn.
        if (near(emojiOut.getPixel(256, 256), corner, 24)) failures += "emoji знака нет"

        // Размеры после JPEG-сжатия и обратного декода.
        for ((name, bmp, quality) in listOf(
            Triple("crop", out, 86),
            Triple("emoji", emojiOut, 90),
        )) {
            val file = jpeg(context, bmp, quality)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only the header is decoded, which is enough to confirm that the JPEG kept its
            // 512x512 size.
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth != 512 || bounds.outHeight != 512)
                failures += "$name jpeg ${bounds.outWidth}x${bounds.outHeight}"
            file.delete()
        }

        // An empty list gives the ok line, otherwise all messages are joined with "; ".
        val line = if (failures.isEmpty()) "AVATAR_SELFTEST 512x512 ok"
        else "AVATAR_SELFTEST fail: " + failures.joinToString("; ")
        Log.i(TAG, line)
        line
    }

    // Сравнение цветов по каналам RGB с допуском (по умолчанию ±40 на канал).
    private fun near(a: Int, b: Int, tolerance: Int = 40) = listOf(16, 8, 0).all {
        Math.abs(((a shr it) and 0xFF) - ((b shr it) and 0xFF)) <= tolerance
    }

    /**
     * Alpha is masked off, so Color.RED (0xFFFF0000) prints as #FF0000.
     */
    private fun hex(c: Int) = "#%06X".format(0xFFFFFF and c)
}
