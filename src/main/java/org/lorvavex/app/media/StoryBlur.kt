package org.lorvavex.app.media

import android.graphics.Bitmap

/**
 * Blur for story backdrops: three box-blur passes over the pixels (close to a Gaussian), done on the CPU
 * so it runs the same everywhere. Returns a new mutable bitmap, or the input itself when the radius is
 * below 1.
 */
object StoryBlur {
    fun blur(source: Bitmap, radius: Int = 12): Bitmap {
        if (radius < 1) return source
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        val scratch = IntArray(w * h)
        repeat(3) {
            boxPass(pixels, scratch, w, h, radius, horizontal = true)
            boxPass(scratch, pixels, w, h, radius, horizontal = false)
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    // One running-sum pass along rows or columns; edges repeat the border pixel.
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val window = 2 * r + 1
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val k = i.coerceIn(0, length - 1)
                return src[if (horizontal) line * w + k else k * w + line]
            }
            var a = 0; var red = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val p = at(i)
                a += p ushr 24; red += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
            }
            for (i in 0 until length) {
                dst[if (horizontal) line * w + i else i * w + line] =
                    ((a / window) shl 24) or ((red / window) shl 16) or ((g / window) shl 8) or (b / window)
                val add = at(i + r + 1)
                val drop = at(i - r)
                a += (add ushr 24) - (drop ushr 24)
                red += ((add shr 16) and 0xFF) - ((drop shr 16) and 0xFF)
                g += ((add shr 8) and 0xFF) - ((drop shr 8) and 0xFF)
                b += (add and 0xFF) - (drop and 0xFF)
            }
        }
    }
}
