package org.lorvavex.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.shown
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberEnergy

/**
 * Natural width the message block wants for the current media (chat visual style), in Dp;
 * null when there is no media or some of it is not an image, gif or video.
 */
@Composable
fun visualBlockWidth(media: List<MediaItem>): Dp? {
    // Mapped once per media list, not on every recomposition.
    val shown = remember(media) { media.map(::shown) }
    // One unsupported item makes the whole block null, even if the others are visual.
    if (shown.isEmpty() || shown.any { it.type !in setOf("image", "gif", "video") }) return null
    val screen = LocalConfiguration.current.screenWidthDp.dp
    // Several items share a grid, so the block takes the maximum width instead of one item's
    // fitted width.
    if (shown.size > 1) return MediaBox.maxWidth(screen)
    val item = shown.first()
    // A video missing either dimension cannot be fitted to an aspect ratio, so it takes the full
    // maximum width.
    if (item.type == "video" && (item.width == null || item.height == null)) return MediaBox.maxWidth(screen)
    // The last flag is false only for videos; single images and gifs may lack dimensions and still
    // go through fit.
    val fit = MediaBox.fit(item.width, item.height, screen, feedHeightDp(), LocalDensity.current.density, item.type != "video")
    return fit.width
}

/**
 * Single media tile inside a bubble: blurred preview, the picture itself, a GIF label or video badge,
 * tappable through [onOpen].
 */
@Composable
fun MediaTile(
    item: MediaItem,
    touch: BubbleTouch,
    crop: Boolean,
    corner: Dp,
    modifier: Modifier,
    onOpen: () -> Unit,
    badge: VideoBadge = VideoBadge.Chat,
    scale: ContentScale? = null,
) {
    val c = Falcon.colors
    val preview = rememberInlinePreview(item.thumbnail)
    val isVideo = item.type == "video"
    val isGif = item.type == "gif"
    val animates = rememberEnergy().playsGIF
    val description = stringResource(
        if (item.type == "video") R.string.chat_video else if (item.type == "gif") R.string.chat_gif else R.string.chat_photo
    )
    // No remote thumbnail → the video's locally made poster is shown instead.
    val videoFrame = if (isVideo && item.thumbnail == null) rememberVideoFacts(item)?.poster else null
    Box(
        modifier = modifier
            .then(if (corner > 0.dp) Modifier.clip(RoundedCornerShape(corner)) else Modifier)
            .background(c.surfaceTertiary)
            .bubbleClickable(touch, onClick = onOpen),
        contentAlignment = Alignment.Center
    ) {
        // Blurred preview blob behind the letterboxed aspect-fit picture (chat visual style).
        if (preview != null) {
            Image(
                painter = preview,
                contentDescription = null,
                modifier = Modifier.matchParentSize().blur(6.dp),
                contentScale = ContentScale.Crop
            )
        }
        // Source order: a non-video shows its own URL; a video uses its remote thumbnail, then the
        // locally made poster file, and with neither only the background and blurred preview
        // remain.
        val imgUrl: String? = when {
            !isVideo -> MediaAccess.url(item.url)
            item.thumbnail != null -> MediaAccess.url(item.thumbnail)
            videoFrame != null -> Uri.fromFile(videoFrame).toString()
            else -> null
        }
        if (imgUrl != null) {
            AsyncImage(
                model = if (isGif) rememberMotionModel(imgUrl, animates) else imgUrl,
                contentDescription = description,
                modifier = Modifier.matchParentSize(),
                contentScale = scale ?: if (crop) ContentScale.Crop else ContentScale.Fit
            )
        }
        if (isGif) {
            Text(
                stringResource(R.string.chat_gif_badge),
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            )
        }
        // The chat badge gets this Box scope so it can align itself inside the tile.
        if (isVideo) when (badge) {
            VideoBadge.Chat -> ChatVideoBadge(this, item)
            VideoBadge.ChannelSingle -> {
                PlayCircle(52.dp, 22.dp)
                ChannelVideoPill(item, dotOnly = false, modifier = Modifier.align(Alignment.TopStart))
            }
            VideoBadge.ChannelCell -> ChannelVideoPill(item, dotOnly = true, modifier = Modifier.align(Alignment.TopStart))
        }
    }
}
