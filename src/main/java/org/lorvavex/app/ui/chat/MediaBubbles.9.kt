package org.lorvavex.app.ui.chat

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.data.MediaAccess
import kotlin.math.roundToInt

// Decoded data-URI previews, keyed by the full URI.
private val inlinePreviews = LruCache<String, ImageBitmap>(128)

@Composable
fun rememberInlinePreview(thumbnail: String?): Painter? = remember(thumbnail) {
    decodeInlinePreview(thumbnail)?.let(::BitmapPainter)
}

@Composable
fun rememberMotionModel(url: String?, animate: Boolean): Any? {
    val context = LocalContext.current
    return remember(context, url, animate) { MediaAccess.motion(context, url, animate) }
}

// Decodes a base64 "data:image/" URI; oversized payloads and undecodable data yield null.
private fun decodeInlinePreview(value: String?): ImageBitmap? {
    val source = value ?: return null
    if (!source.startsWith("data:image/")) return null
    // A cache hit skips parsing and decoding; the full URI is the key.
    inlinePreviews.get(source)?.let { return it }
    val comma = source.indexOf(',')
    if (comma < 0 || !source.substring(0, comma).endsWith(";base64")) return null
    // Counts the comma plus the base64 text, so 65,536 characters decode to at most about 48 KiB.
    if (source.length - comma > 65_536) return null
    // Malformed base64 throws, which becomes null here instead of failing composition.
    val blob = runCatching { Base64.decode(source.substring(comma + 1), Base64.DEFAULT) }
        .getOrNull() ?: return null
    val bitmap = runCatching { BitmapFactory.decodeByteArray(blob, 0, blob.size) }
        .getOrNull()?.asImageBitmap() ?: return null
    inlinePreviews.put(source, bitmap)
    return bitmap
}

fun formatDuration(seconds: Double): String {
    // NaN, infinite and negative values show as "0:00"; 125.6 rounds to 126 and prints "2:06".
    val total = if (seconds.isFinite()) seconds.roundToInt().coerceAtLeast(0) else 0
    return "%d:%02d".format(total / 60, total % 60)
}
