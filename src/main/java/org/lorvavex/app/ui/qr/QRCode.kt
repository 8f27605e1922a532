package org.lorvavex.app.ui.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders text as a black-on-white QR code bitmap. */
object QRCode {
    /** The code at edge [side] px, or null when the payload cannot be encoded. */
    fun bitmap(text: String, side: Int = 640): Bitmap? = runCatching {
        // High error correction, a one-module margin and UTF-8 text.
        val grid = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            side,
            side,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )
        val bitmap = Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)
        // One row buffer is reused for every line, so a 640 px code writes 640 ints per row
        // instead of allocating 409,600 at once.
        val pixels = IntArray(grid.width)
        for (y in 0 until grid.height) {
            for (x in 0 until grid.width) pixels[x] = if (grid.get(x, y)) Color.BLACK else Color.WHITE
            bitmap.setPixels(pixels, 0, grid.width, 0, y, grid.width, 1)
        }
        // Encoding failures, such as a payload too long for a code, come out as null through
        // getOrNull.
        bitmap
    }.getOrNull()
}
