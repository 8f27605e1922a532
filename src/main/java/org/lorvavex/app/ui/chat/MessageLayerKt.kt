/*
 * Captures part of the hosting activity's window into a Compose image bitmap. captureWindowRect
 * climbs the context chain to the activity, clamps the requested rectangle to the root view,
 * allocates a bitmap, then suspends until PixelCopy answers on the main looper; every failure path
 * yields null. messageFrame stores layout coordinates into a MessageFrame after each layout pass.
 */
package org.lorvavex.app.ui.chat

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Helpers that place a message frame in layout, convert a rectangle to a layer
// rectangle, find the hosting activity, and capture a window region into an image bitmap.
fun Modifier.messageFrame(frame: MessageFrame?): Modifier =
    if (frame == null) this else onGloballyPositioned { frame.coordinates = it }

internal fun Rect.toLayerRect(): LayerRect = LayerRect(left, top, right, bottom)

/**
 * Recurses through wrapper base contexts and returns null when the chain ends without an activity.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

suspend fun captureWindowRect(view: View, rect: LayerRect): ImageBitmap? {
    val activity = view.context.findActivity()
    val window = activity?.window ?: return null
    val rootView = view.rootView
    // Each edge is clamped to the root view bounds: a left of -3.4 becomes 0, and a right of
    // 1200.6 on a 1080-wide root becomes 1080.
    val left = rect.left.roundToInt().coerceIn(0, rootView.width)
    val top = rect.top.roundToInt().coerceIn(0, rootView.height)
    val right = rect.right.roundToInt().coerceIn(0, rootView.width)
    val bottom = rect.bottom.roundToInt().coerceIn(0, rootView.height)
    val width = right - left
    val height = bottom - top
    // A rectangle that is inverted or lies fully outside the root clamps to zero or negative size.
    if (width <= 0 || height <= 0) return null
    val bitmap = runCatching {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }.getOrElse { return null }

    return suspendCancellableCoroutine { cont ->
        try {
            PixelCopy.request(
                window,
                android.graphics.Rect(left, top, right, bottom),
                bitmap,
                { copyResult ->
                    if (cont.isActive) {
                        // Skips resuming a cancelled continuation, and any copy result other than
                        // SUCCESS gives null.
                        cont.resume(if (copyResult == PixelCopy.SUCCESS) bitmap.asImageBitmap() else null)
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (e: IllegalArgumentException) {
            // A rejected request resolves to null instead of propagating.
            if (cont.isActive) cont.resume(null)
        }
    }
}
