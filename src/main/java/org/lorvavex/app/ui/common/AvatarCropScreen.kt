/*
 * Shows a bitmap under a fixed circular window, lets the user pan, pinch-zoom, rotate and mirror
 * it, and on confirm writes the circled area to a JPEG file. Every edit becomes a new
 * AvatarCropState and passes through AvatarCropMath.clamp against the bitmap size and the current
 * circle diameter before it is stored. The preview matrix and the final crop are both computed
 * from that same state and diameter. The confirm step renders the crop on a background dispatcher,
 * then reports the file through onDone or calls onFailed.
 */
package org.lorvavex.app.ui.common

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Flip
import androidx.compose.material.icons.outlined.Rotate90DegreesCcw
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.AvatarCropMath
import org.lorvavex.app.media.AvatarCropState
import org.lorvavex.app.media.AvatarRender

/**
 * Full-screen circle cropper for avatars. The preview draws the bitmap with the matrix from
 * [AvatarRender.viewMatrix]; on confirm the image is cropped by [AvatarRender] and saved as a JPEG.
 */
@Composable
fun AvatarCropScreen(
    bitmap: Bitmap,
    onBack: () -> Unit,
    onDone: (File) -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = rememberHaptics()
    val sideInset = with(LocalDensity.current) { 16.dp.toPx() }
    // Keyed on bitmap, so a new bitmap starts from a default state rather than the previous
    // image's pan and zoom.
    var cropState by remember(bitmap) { mutableStateOf(AvatarCropState()) }
    // Width and height stay 0 until the first onSizeChanged callback; drawing and confirming both
    // check for that.
    var width by remember { mutableFloatStateOf(0f) }
    var height by remember { mutableFloatStateOf(0f) }
    var busy by remember { mutableStateOf(false) }
    // The circle fills the shorter side of the preview box minus a 16dp margin on each side. For
    // example, a 1080x1600 px box at density 2.625 gives a 42 px inset and a 996 px diameter.
    // Before layout, 0 minus 84 is raised to 1, so clamp never gets a zero or negative diameter.
    val diameter = (minOf(width, height) - sideInset * 2).coerceAtLeast(1f)

    // pointerInput restarts only when bitmap changes, so its gesture lambda reads these holders to
    // see the newest state and diameter instead of the values from when it started.
    val latestState by rememberUpdatedState(cropState)
    val latestDiameter by rememberUpdatedState(diameter)

    // Routes button edits through the same clamp as gestures, so a rotate or mirror cannot leave
    // the image outside the allowed range.
    fun commit(state: AvatarCropState) {
        cropState = AvatarCropMath.clamp(state, bitmap.width, bitmap.height, diameter)
    }

    // System back is ignored while a crop is being saved.
    BackHandler { if (!busy) onBack() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("avatar.crop"),
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged {
                    width = it.width.toFloat()
                    height = it.height.toFloat()
                }
                .pointerInput(bitmap) {
                    // Each gesture event compounds zoom and adds the pan in pixels. For example,
                    // zoom 1.5 with zoomChange 1.1 becomes 1.65 before clamp limits it. Rotation
                    // from the gesture is discarded.
                    detectTransformGestures { _, pan, zoomChange, _ ->
                        val state = latestState
                        cropState = AvatarCropMath.clamp(
                            state.copy(
                                zoom = state.zoom * zoomChange,
                                offsetX = state.offsetX + pan.x,
                                offsetY = state.offsetY + pan.y,
                            ),
                            bitmap.width,
                            bitmap.height,
                            latestDiameter,
                        )
                    }
                },
        ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                // Skips drawing until layout has reported a size, when the diameter is still the 1
                // px fallback.
                if (width <= 0f) return@Canvas
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // The bitmap is drawn through the platform canvas with an android.graphics.Matrix
                // from AvatarRender.viewMatrix. It is filtered and anti-aliased so scaled or
                // rotated pixels stay smooth.
                drawIntoCanvas { audioCanvas ->
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    audioCanvas.nativeCanvas.drawBitmap(
                        bitmap,
                        AvatarRender.viewMatrix(
                            cropState,
                            bitmap,
                            diameter,
                            centerX,
                            centerY,
                        ),
                        paint,
                    )
                }
                // The circle shares the centre and radius used by viewMatrix, so what shows inside
                // it matches the area that AvatarRender.crop cuts out.
                val outside = Path().apply {
                    addOval(Rect(center = Offset(centerX, centerY), radius = diameter / 2f))
                }
                // ClipOp.Difference limits the 55% black veil to everything outside the circle,
                // leaving the crop area undimmed.
                clipPath(outside, clipOp = ClipOp.Difference) {
                    drawRect(Color.Black.copy(alpha = 0.55f))
                }
                // A thin translucent ring marks the exact edge of the crop.
                drawCircle(
                    color = Color.White.copy(alpha = 0.7f),
                    radius = diameter / 2f,
                    center = Offset(centerX, centerY),
                    style = Stroke(width = 1.5f),
                )
            }
            // A spinner covers the preview while the crop and JPEG write are running.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Falcon.colors.chatsGold,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button calls onBack directly, without the busy check used by the system back
            // handler.
            GoldCircleButton(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.avatar_back),
                onClick = onBack,
                modifier = Modifier.testTag("avatar.crop.back"),
                size = 48.dp,
                iconSize = 26.dp,
                style = GoldButtonStyle.Elevated(0.3f),
                iconTint = Color.White,
            )
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Rotation is applied to the state and then clamped again, because the swapped
                // bitmap dimensions can change how far the image may move.
                GoldCircleButton(
                    icon = Icons.Outlined.Rotate90DegreesCcw,
                    contentDescription = stringResource(R.string.avatar_rotate),
                    onClick = {
                        FalconHaptics.tap(feedback)
                        commit(AvatarCropMath.rotate(cropState))
                    },
                    modifier = Modifier.testTag("avatar.crop.rotate"),
                    size = 44.dp,
                    iconSize = 22.dp,
                    style = GoldButtonStyle.Tinted,
                    iconTint = Color.White,
                )
                // Mirroring goes through commit like rotation, so the flipped state is re-clamped
                // before it is shown.
                GoldCircleButton(
                    icon = Icons.Outlined.Flip,
                    contentDescription = stringResource(R.string.avatar_flip),
                    onClick = {
                        FalconHaptics.tap(feedback)
                        commit(AvatarCropMath.mirror(cropState))
                    },
                    modifier = Modifier.testTag("avatar.crop.mirror"),
                    size = 44.dp,
                    iconSize = 22.dp,
                    style = GoldButtonStyle.Tinted,
                    iconTint = Color.White,
                )
            }
            // Ignores taps while a save is running or before layout, so at most one save runs at a
            // time.
            GoldCircleButton(
                icon = Icons.Filled.Check,
                contentDescription = stringResource(R.string.avatar_done),
                onClick = {
                    if (busy || width <= 0f) return@GoldCircleButton
                    busy = true
                    scope.launch {
                        // Any exception from cropping or encoding becomes null here and leads to
                        // onFailed instead of crashing.
                        val result = runCatching {
                            // Only the bitmap crop moves to Dispatchers.Default; it uses the
                            // cropState and diameter that are current when it runs.
                            val output = withContext(Dispatchers.Default) {
                                AvatarRender.crop(
                                    bitmap = bitmap,
                                    state = cropState,
                                    diameter = diameter,
                                )
                            }
                            // Runs back in the screen's coroutine scope rather than on
                            // Dispatchers.Default, encoding at quality 86 and returning the
                            // written File.
                            AvatarRender.jpeg(context, output, quality = 86)
                        }.getOrNull()
                        // Busy is cleared before either callback, so the screen is usable again if
                        // the caller keeps it shown.
                        busy = false
                        if (result != null) onDone(result) else onFailed()
                    }
                },
                modifier = Modifier.testTag("avatar.crop.done"),
                size = 48.dp,
                iconSize = 24.dp,
                style = GoldButtonStyle.Solid,
            )
        }
    }
}
