package org.lorvavex.app.ui.chats

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.avatarGradient

@Composable
private fun ChannelBackdrop(chat: Chat, modifier: Modifier) {
    // Paint the chat avatar, blurred, behind the header; fall back to the avatar gradient.
    val colors = Falcon.colors
    val context = LocalContext.current
    val wallpaper = MediaAccess.url(chat.avatar)
    val backdropTint = if (colors.isDark()) 0.3f else 0.18f
    val chatsGold = colors.chatsGold
    val chatBarBackground = colors.chatBarBackground

    Box(modifier = modifier) {
        // A null or blank URL falls back to the id-based gradient.
        if (!wallpaper.isNullOrBlank()) {
            val backdropRequest = remember(context, wallpaper) {
                // Only a 32 px image is decoded, since heavy blur and the crop hide the low
                // resolution.
                ImageRequest.Builder(context).data(wallpaper).size(32).build()
            }
            // Dark themes desaturate (saturation × 0.75) and dim (scale × 0.7) the image.
            val wallpaperFilter = remember(colors.isDark()) {
                if (colors.isDark()) {
                    val matrix = ColorMatrix()
                    matrix.setToSaturation(0.75f)
                    val dim = ColorMatrix()
                    dim.setToScale(0.7f, 0.7f, 0.7f, 1f)
                    // Both matrices merge into one filter. A grey pixel keeps its value under
                    // desaturation and is then scaled, so 200 becomes 140. Alpha is scaled by 1,
                    // so transparency is unchanged.
                    matrix.timesAssign(dim)
                    ColorFilter.colorMatrix(matrix)
                } else null
            }
            // Modifier.blur works only on API 31 and up. Older devices show the unblurred image,
            // kept faint by the low alpha.
            AsyncImage(
                model = backdropRequest,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(36.dp) else Modifier),
                contentScale = ContentScale.Crop,
                alpha = if (colors.isDark()) 0.45f else 0.26f,
                colorFilter = wallpaperFilter
            )
        } else {
            Box(
                Modifier
                    .matchParentSize()
                    .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(36.dp) else Modifier)
                    .background(avatarGradient(chat.id), alpha = backdropTint)
            )
        }
        // Scrim so text stays readable.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to chatBarBackground.copy(alpha = if (colors.isDark()) .56f else .45f),
                        0.6f to chatBarBackground.copy(alpha = if (colors.isDark()) .78f else .7f),
                        1f to chatBarBackground
                    )
                )
        )
        // ── Falcon sweep motif ─────────────────────────────
        // Gold arcs sweeping across the header plus a soft glow; full strength
        // on the dark theme, softened on the light one.
        Box(
            Modifier
                .matchParentSize()
                .drawBehind {
                    val w = size.width
                    val h = size.height
                    // Arc centre just past the bottom-right corner, radius spanning the frame.
                    val centre = Offset(w * 1.04f, h * 1.02f)
                    val outerRadius = w * 0.98f
                    // The brush runs from bottom-left to top-right and is transparent at both
                    // ends, so every arc fades in and out.
                    val gradientTo = Offset(w, 0f)
                    val sweep = Brush.linearGradient(
                        0f to Color.Transparent,
                        0.35f to chatsGold.copy(alpha = 0.9f),
                        0.7f to chatsGold.copy(alpha = 0.35f),
                        1f to Color.Transparent,
                        start = Offset(0f, h),
                        end = gradientTo
                    )
                    // Scales every gold alpha. On the light theme the halo gets 0.16 × 0.55 ≈
                    // 0.09.
                    val intensity = if (colors.isDark()) 1f else .55f
                    // Turns centre and radius into the arc's bounding box. With w = 400, centre.x
                    // is 416, the radius is 392, the left edge is 24 and the box is 784 wide.
                    val arcTopLeft = Offset(centre.x - outerRadius, centre.y - outerRadius)
                    val arcSize = Size(outerRadius * 2f, outerRadius * 2f)
                    val arcSweep = 95f
                    // Compose measures angles clockwise from 3 o'clock. The arc starts at 9
                    // o'clock and sweeps 95° upward, just past 12 o'clock.
                    val arcStart = 180f
                    // A wide, faint stroke is drawn first as a halo. The 1.4 dp line below it is
                    // drawn on top along the same path.
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart,
                        sweepAngle = arcSweep,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        alpha = .16f * intensity,
                        style = Stroke(width = 18.dp.toPx())
                    )
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart,
                        sweepAngle = arcSweep,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        alpha = .85f * intensity,
                        style = Stroke(width = 1.4.dp.toPx())
                    )
                    // Second, wider sweep.
                    val inner = outerRadius * 1.18f
                    // This radius is 1.18× the first one, so the arc sits outside it. It starts
                    // 10° later and ends 5° earlier (190° to 270°).
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart + 10f,
                        sweepAngle = arcSweep - 15f,
                        useCenter = false,
                        topLeft = Offset(centre.x - inner, centre.y - inner),
                        size = Size(inner * 2f, inner * 2f),
                        alpha = .30f * intensity,
                        style = Stroke(width = 1.0.dp.toPx())
                    )
                    // Soft gold glow in the upper middle of the header.
                    val core = Offset(w * 0.5f, h * 0.38f)
                    val coreGlow = Brush.radialGradient(
                        listOf(chatsGold.copy(alpha = .20f * intensity), Color.Transparent),
                        center = core,
                        radius = w * 0.42f
                    )
                    // The circle's radius equals the gradient's, so the glow reaches full
                    // transparency at its rim and leaves no hard edge.
                    drawCircle(coreGlow, radius = w * 0.42f, center = core)
                }
        )
    }
}

// Gold-ringed avatar for a chat; delegates to the id/name/avatar overload.
@Composable
fun GoldRingAvatar(chat: Chat, size: Dp, onClick: (() -> Unit)? = null) =
    GoldRingAvatar(chat.id, chat.name ?: "", chat.avatar, size, onClick)
