/*
 * Draws the attachments of one chat message inside its bubble. MediaContent maps the items through
 * shown() and then picks a layout: when every item is an image, GIF or video they share one
 * MediaGrid, either a single sized tile or album rows; otherwise each item is stacked as a video
 * note, voice bubble, one-item grid or file row. MediaTile paints each picture in layers: a
 * blurred inline data-URI preview, decoded once and cached in the shared LruCache, sits under the
 * full picture that Coil loads. Voice playback state belongs to the caller and is passed down as
 * the playing URL, progress and speed. visualBlockWidth repeats MediaGrid's sizing so the message
 * block can match the grid's width.
 */
package org.lorvavex.app.ui.chat

import android.util.LruCache
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.shown
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberEnergy
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.FalconApp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Pause
import org.lorvavex.app.audio.VoicePlayer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Description
import androidx.compose.ui.text.style.TextOverflow
import kotlin.ranges.coerceIn
import org.lorvavex.app.data.formatSize
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.roundToInt

private const val MAX_INLINE_PREVIEW_CHARS = 65_536

// Decoded data-URI previews, keyed by the full URI.
private val inlinePreviews = LruCache<String, ImageBitmap>(128)

/**
 * Entry point for a message's media; every tap leaves through the callbacks, and only the
 * all-visual path passes [stamp] on to a grid.
 */
@Composable
fun MediaContent(
    media: List<MediaItem>,
    mine: Boolean,
    voicePlayingUrl: String?,
    voiceProgress: Float,
    voiceSpeed: Float,
    onOpenImage: (List<MediaItem>, Int) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    onOpenFile: (MediaItem) -> Unit,
    onToggleVoice: (String) -> Unit,
    onCycleVoiceSpeed: () -> Unit,
    touch: BubbleTouch,
    stamp: BubbleStamp? = null,
) {
    // Recomputed only when [media] changes by equality, so the lambdas remembered below stay
    // stable between recompositions.
    val items = remember(media) { media.map { it.shown() } }
    // An empty list, or one that maps to nothing, draws nothing at all.
    if (items.isEmpty()) return
    // Only images, GIFs and videos share one grid; anything else is stacked per item.
    val allMedia = items.all {
        // A single item of any other type, for example one voice note, sends the whole message
        // down the stacked path.
        it.type == "image" || it.type == "gif" || it.type == "video"
    }
    if (allMedia) {
        // Turns a grid index into the right viewer. For [image, video, image], a tap on index 1
        // calls onOpenVideo with the video, while a tap on index 2 calls onOpenImage with the full
        // list and index 2, so the image viewer gets video entries too.
        val openMedia = remember(items, onOpenImage, onOpenVideo) {
            { idx: Int ->
                val tapped = items[idx]
                if (tapped.type == "video") onOpenVideo(tapped) else onOpenImage(items, idx)
            }
        }
        MediaGrid(items, touch, stamp, openMedia)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items.forEach { item ->
                when (item.type) {
                    "video_note" -> VideoNotePreview(
                        item = item,
                        touch = touch,
                        onOpen = remember(item, onOpenVideo) { { onOpenVideo(item) } },
                    )
                    "voice" -> {
                        // Voice state is matched by the resolved URL, the same string that toggle
                        // hands to onToggleVoice.
                        val isPlaying = MediaAccess.url(item.url) == voicePlayingUrl
                        // When the URL does not resolve, the tap does nothing; the trailing Unit
                        // keeps the lambda typed as () -> Unit.
                        val toggle = remember(item, onToggleVoice) {
                            { MediaAccess.url(item.url)?.let(onToggleVoice); Unit }
                        }
                        VoiceBubble(
                            item = item,
                            mine = mine,
                            playing = isPlaying,
                            progress = voiceProgress,
                            speed = voiceSpeed,
                            touch = touch,
                            onToggle = toggle,
                            onCycleSpeed = onCycleVoiceSpeed,
                        )
                    }
                    "image", "gif" -> {
                        // In a mixed message each picture opens alone, as a one-item list at index
                        // 0, rather than as part of an album.
                        val one = remember(item, onOpenImage) {
                            { _: Int -> onOpenImage(listOf(item), 0) }
                        }
                        // No stamp is passed here, so stacked grids never show the time pill.
                        MediaGrid(listOf(item), touch, null, one)
                    }
                    "video" -> {
                        val vid = remember(item, onOpenVideo) {
                            { _: Int -> onOpenVideo(item) }
                        }
                        MediaGrid(listOf(item), touch, null, vid)
                    }
                    else -> {
                        // Every type not matched above, including unknown ones, falls back to a
                        // file row.
                        val open = remember(item, onOpenFile) { { onOpenFile(item) } }
                        FileBubble(item = item, mine = mine, touch = touch, onOpen = open)
                    }
                }
            }
        }
    }
}

// Bubble frame for one or more attachments: a single tile sized by [MediaBox.fit], or album rows
// with a "+N" overlay on the last shown cell when there are more items than cells.
@Composable
private fun MediaGrid(
    items: List<MediaItem>,
    touch: BubbleTouch,
    stamp: BubbleStamp?,
    onOpen: (Int) -> Unit,
) {
    // Sizes come from the screen width in the configuration, not from the parent's constraints.
    val availDp = LocalConfiguration.current.screenWidthDp.dp
    val maxWidth = MediaBox.maxWidth(availDp)
    val maxHeight = feedHeightDp()
    val density = LocalDensity.current.density
    val gap = 2.dp
    Box(contentAlignment = Alignment.TopStart) {
        if (items.size == 1) {
            val item = items.first()
            // A video without declared dimensions falls back to the facts read from the file.
            val facts = if (item.type == "video" && (item.width == null || item.height == null)) {
                rememberVideoFacts(item)
            } else null
            val isVideo = item.type == "video"
            // Declared dimensions always win over dimensions read from the file.
            val w = item.width ?: facts?.width
            val h = item.height ?: facts?.height
            // Returns a DpSize for Modifier.size; picture separates images from videos so fit can
            // size them differently.
            val size = MediaBox.fit(
                w, h, availDp, maxHeight, density, picture = !isVideo,
            )
            // Images crop by at most 2x; videos crop without limit.
            MediaTile(
                item = item, touch = touch, crop = false, corner = 14.dp,
                modifier = Modifier.size(size).testTag("chat.media.single"),
                onOpen = remember(onOpen) { { onOpen(0) } },
                scale = CropUpTo(maxScale = if (isVideo) Float.POSITIVE_INFINITY else 2f),
            )
        } else {
            // One entry per row giving its cell count; the counts can add up to fewer than
            // items.size, and the rest are hidden behind the overlay.
            val rowCounts = albumRows(items.size)
            val shown = rowCounts.sum()
            // For example, if rowCounts were [2, 3] for 7 items, shown is 5 and overflow is 2, so
            // the fifth cell (index 4) gets a "+2" label.
            val overflow = items.size - shown
            // Height in dp for each row, indexed like rowCounts, so it must have at least as many
            // entries as there are rows.
            val rowHeights = albumRowHeights(items.size, maxWidth,
                MediaBox.heightCap(MediaBox.maxHeight.value, maxHeight), gap)
            // Index of the first item in each row.
            val rowStart = rowCounts.runningFold(0) { acc, n -> acc + n }
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .testTag("chat.media.album"),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                rowCounts.forEachIndexed { row, count ->
                    val cellWidth = (maxWidth - gap * (count - 1)) / count
                    val cellHeight = rowHeights[row].dp
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(count) { col ->
                            val index = rowStart[row] + col
                            Box {
                                MediaTile(
                                    item = items[index],
                                    touch = touch,
                                    crop = true,
                                    corner = 0.dp,
                                    modifier = Modifier.size(cellWidth, cellHeight),
                                    onOpen = remember(onOpen, index) { { onOpen(index) } },
                                )
                                // The overlay sits in the same Box as the last shown tile and has
                                // the same size, so it covers that tile exactly.
                                if (index == shown - 1 && overflow > 0) {
                                    Box(
                                        modifier = Modifier
                                            .size(cellWidth, cellHeight)
                                            .background(Color.Black.copy(alpha = 0.5f)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = stringResource(R.string.chat_more_media, overflow),
                                            style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                                            color = Color.White,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after either branch and aligned to the outer Box, so it lands at the bottom-right
        // of the single tile or of the whole album.
        if (stamp != null) {
            MediaStamp(
                stamp = stamp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
        }
    }
}

/**
 * Natural width the message block wants for the current media (chat visual style), in Dp;
 * null when there is no media or some of it is not an image, gif or video.
 */
@Composable
fun visualBlockWidth(media: List<MediaItem>): Dp? {
    // Uses the same shown() mapping as MediaContent, so both decide on the same types.
    val shown = remember(media) { media.map { it.shown() } }
    if (shown.isEmpty() || shown.any { it.type !in setOf("image", "gif", "video") }) return null
    val screen = LocalConfiguration.current.screenWidthDp.dp
    // Album cells and gaps always add up to the full max width, so albums report that width.
    if (shown.size > 1) return MediaBox.maxWidth(screen)
    val item = shown.first()
    // A video with no declared dimensions reports the max width at once and does not wait for the
    // facts that MediaGrid may load.
    if (item.type == "video" && (item.width == null || item.height == null)) return MediaBox.maxWidth(screen)
    // Same arguments as MediaGrid's single tile, so the reported width is that tile's width.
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
    // Non-null only when the thumbnail is a base64 data:image URI that decodes; any other
    // thumbnail gives no blurred layer.
    val preview = rememberInlinePreview(item.thumbnail)
    val isVideo = item.type == "video"
    val isGif = item.type == "gif"
    // Whether GIFs animate comes from the current energy setting and is passed to the motion model
    // below.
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
        // Images and GIFs load their own file. Videos use the remote thumbnail first, then the
        // poster made on the device, and otherwise show only the preview and background.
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
        // Only videos get a badge; the variant picks the chat play circle, the large channel
        // circle with pill, or the small channel pill.
        if (isVideo) when (badge) {
            VideoBadge.Chat -> ChatVideoBadge(this, item)
            VideoBadge.ChannelSingle -> {
                PlayCircle(52.dp, 22.dp)
                ChannelVideoPill(item, small = false, modifier = Modifier.align(Alignment.TopStart))
            }
            VideoBadge.ChannelCell -> ChannelVideoPill(item, small = true, modifier = Modifier.align(Alignment.TopStart))
        }
    }
}

/**
 * Takes the BoxScope explicitly because align is only available inside that scope; MediaTile
 * passes its own Box as this.
 */
@Composable
private fun ChatVideoBadge(scope: BoxScope, item: MediaItem) {
    // The play circle stays centred by the parent Box's content alignment.
    PlayCircle(size = 46.dp, icon = 17.dp, ring = true)
    // The duration pill appears whenever duration is present; formatDuration turns non-finite
    // values into 0:00.
    item.duration?.let { d ->
        Text(
            formatDuration(d),
            modifier = with(scope) {
                Modifier.align(Alignment.TopStart).padding(8.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            },
            color = Color.White,
            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
        )
    }
}

@Composable
private fun PlayCircle(size: Dp, icon: Dp, ring: Boolean = false) {
    // A translucent black disc, clipped round before the background is painted.
    val base = Modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
    val mod = if (ring) base.border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape) else base
    Box(mod, contentAlignment = Alignment.Center) {
        // The glyph is shifted 1dp to the right inside the circle.
        Icon(Icons.Filled.PlayArrow, null,
            modifier = Modifier.size(icon).offset(x = 1.dp),
            tint = Color.White)
    }
}

@Composable
private fun ChannelVideoPill(item: MediaItem, small: Boolean, modifier: Modifier) {
    // The corner radius is half the height, which gives fully rounded pill ends.
    val containerH = if (small) 18.dp else 22.dp
    Row(
        modifier
            .padding(if (small) 6.dp else 8.dp)
            .height(containerH)
            .clip(RoundedCornerShape(containerH / 2))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = if (small) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small cells show a play icon in the pill, while the large variant shows a separate
        // PlayCircle.
        if (small) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(11.dp), tint = Color.White)
        }
        // Zero, negative, NaN or infinite durations hide the time text, leaving only the icons.
        val dur = item.duration?.takeIf { it.isFinite() && it > 0 }
        if (dur != null) {
            Text(
                formatDuration(dur),
                color = Color.White,
                style = TextStyle(
                    fontSize = if (small) 11.sp else 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        // Only the large pill shows the muted icon, and it is the only part with a content
        // description.
        if (!small) {
            Icon(
                Icons.AutoMirrored.Filled.VolumeOff, stringResource(R.string.channel_video_muted),
                modifier = Modifier.size(13.dp), tint = Color.White,
            )
        }
    }
}

/**
 * Facts about the video behind [item]: the known ones at once, else loaded with the user's token.
 * Null when the item has no http(s) URL.
 */
@Composable
fun rememberVideoFacts(item: MediaItem): VideoFacts? {
    val context = LocalContext.current
    val url = item.url
    // Items that do not resolve to an http or https URL return null at once, with no effect
    // started.
    val absolute = remember(url) { MediaAccess.url(item.url)?.takeIf { it.startsWith("http://") || it.startsWith("https://") } }
        ?: return null
    // Starts from any facts RemoteVideoPosters already knows for this URL, so a known video has
    // its facts on the first frame.
    val facts = remember(absolute) { mutableStateOf(RemoteVideoPosters.known(absolute)) }
    // Restarts when the URL changes; already-known facts skip the network load.
    LaunchedEffect(absolute) {
        if (facts.value != null) return@LaunchedEffect
        // Needs the app's container to obtain a token; without one it returns quietly and the
        // facts stay null.
        val app = context.applicationContext as? FalconApp ?: return@LaunchedEffect
        // A token lookup that throws is treated the same as having no token.
        val token = runCatching { app.container.tokens.current() }.getOrNull() ?: return@LaunchedEffect
        // Writing the state recomposes the callers with the result, which may itself be null.
        facts.value = RemoteVideoPosters.load(context, absolute, mapOf("Authorization" to "Bearer $token"))
    }
    // Null until the load finishes, so callers must handle missing dimensions and a missing
    // poster.
    return facts.value
}

/**
 * A bubble's timestamp plus delivery mark, on a dim rounded pill.
 */
@Composable
private fun MediaStamp(stamp: BubbleStamp, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stamp.time,
            color = Color.White,
            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
        // Delivery marks appear only on the user's own messages.
        if (stamp.mine) {
            // Pending takes priority over read, and read over the plain check.
            val mark = when {
                stamp.pending -> Icons.Filled.Schedule
                stamp.read -> Icons.Filled.CheckCircle
                else -> Icons.Filled.Check
            }
            Icon(mark, null, Modifier.size(10.dp), tint = Color.White)
        }
    }
}

/**
 * Preview of a **video note** (round video). Unlike a regular video it is a perfect
 * circle with a play icon over the thumbnail; a tap calls [onOpen].
 */
@Composable
fun VideoNotePreview(item: MediaItem, touch: BubbleTouch, onOpen: () -> Unit) {
    // A fixed 180dp circle; clipping it makes the thumbnail round as well.
    Box(
        modifier = Modifier
            .size(180.dp)
            .clip(CircleShape)
            .bubbleClickable(touch, onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // The tap target is the whole circle.
        Thumbnail(item, Modifier.fillMaxSize().background(Color.Black))
        // The icon is drawn at its default size, centred over the thumbnail.
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = stringResource(R.string.chat_watch),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}

@Composable
fun VoiceBubble(
    item: MediaItem,
    mine: Boolean,
    playing: Boolean,
    progress: Float,
    speed: Float,
    touch: BubbleTouch,
    onToggle: () -> Unit,
    onCycleSpeed: () -> Unit,
) {
    val c = Falcon.colors
    val bc = bubbleColors()
    // Cheap per-(width-agnostic) message placeholder; cached by remember.
    val fractions = remember(item.id) { waveformPlaceholder(item.id) }
    val haptics = rememberHaptics()

    // A tap anywhere on the row toggles playback, not only on the round button.
    Row(
        modifier = Modifier.bubbleClickable(touch, onClick = onToggle),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (mine) bc.outgoingText else c.accent),
            contentAlignment = Alignment.Center,
        ) {
            // The play glyph is nudged 1dp right, and the pause glyph is not.
            Icon(
                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(
                    if (playing) R.string.chat_pause else R.string.chat_play,
                ),
                modifier = Modifier.size(14.dp)
                    .then(if (playing) Modifier else Modifier.offset(x = 1.dp)),
                tint = if (mine) c.accentLight else c.onAccent,
            )
        }

        Column(
            modifier = Modifier.width(150.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Progress is applied only while this bubble is the one playing; otherwise the
            // waveform shows as unplayed.
            Waveform(
                fractions,
                if (playing) progress else 0f,
                if (mine) bc.outgoingText else c.accentLight,
                if (mine) bc.outgoingText.copy(alpha = 0.4f) else c.textTertiary,
                Modifier.fillMaxWidth().height(24.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Total duration until playback actually starts, then the shrinking
                // remaining time.
                val full = item.duration ?: 0.0
                // Remaining time is the full duration times the unplayed share. For example, 30s
                // at progress 0.25 gives 22.5, which rounds to "0:23".
                Text(
                    text = formatDuration(if (playing) full * (1f - progress).coerceIn(0f, 1f) else full),
                    color = if (mine) bc.outgoingText.copy(alpha = 0.75f) else c.textTertiary,
                    style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                )
                // The speed chip shows only while playing. Its own clickable handles taps on the
                // chip, so a tap there changes speed instead of pausing.
                AnimatedVisibility(visible = playing, enter = scaleIn() + fadeIn()) {
                    Text(
                        text = stringResource(VoicePlayer.speedLabel(speed)),
                        color = if (mine) bc.outgoingText else c.accent,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(
                                if (mine) bc.outgoingText.copy(alpha = 0.22f)
                                else c.accent.copy(alpha = 0.18f),
                            )
                            .clickable {
                                // The haptic fires before the speed callback.
                                FalconHaptics.tap(haptics)
                                onCycleSpeed()
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}

@Composable
fun FileBubble(item: MediaItem, mine: Boolean, touch: BubbleTouch, onOpen: () -> Unit) {
    val c = Falcon.colors
    val bc = bubbleColors()
    val text = if (mine) bc.outgoingText else bc.incomingText
    // The width cap is 60% of the screen, held between 210dp and 320dp. For example, 400dp gives
    // 240dp, 300dp gives 210dp and 600dp gives 320dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.6f).dp.coerceIn(210.dp, 320.dp)
    Row(
        modifier = Modifier.widthIn(max = maxWidth).bubbleClickable(touch, onClick = onOpen),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (mine) bc.outgoingText.copy(alpha = 0.18f) else c.surfaceHover),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Description, null, Modifier.size(18.dp),
                tint = if (mine) bc.outgoingText else c.accent)
        }
        Column {
            // One line with an ellipsis; a missing filename shows the generic file label instead.
            Text(
                item.filename ?: stringResource(R.string.chat_file),
                color = text,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Size text comes from formatSize with the current context.
            Text(
                formatSize(LocalContext.current, item.size),
                modifier = Modifier.padding(top = 2.dp),
                color = if (mine) bc.outgoingText.copy(alpha = 0.7f) else bc.meta,
                style = TextStyle(fontSize = 12.sp),
            )
        }
    }
}

/**
 * Renders the thumbnail inline when it decodes, otherwise loads it through
 * [MediaAccess.url]; draws an empty box when the item has no thumbnail.
 */
@Composable
private fun Thumbnail(item: MediaItem, modifier: Modifier) {
    // Decodes only data-URI thumbnails; other thumbnails fall through to Coil below.
    val painter = rememberInlinePreview(item.thumbnail)
    // The inline bitmap wins over the network, and the network wins over an empty box.
    when {
        painter != null -> Image(painter, null, modifier = modifier, contentScale = ContentScale.Crop)
        item.thumbnail != null -> AsyncImage(
            model = MediaAccess.url(item.thumbnail),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
        else -> Box(modifier = modifier)
    }
}


/**
 * Keyed on the thumbnail string. The first decode runs during composition; later requests for the
 * same URI are served from the LruCache.
 */
@Composable
fun rememberInlinePreview(thumbnail: String?): Painter? = remember(thumbnail) {
    decodeInlinePreview(thumbnail)?.let(::BitmapPainter)
}

/**
 * Keyed on context, url and animate, so a change in the energy setting rebuilds the model.
 */
@Composable
fun rememberMotionModel(url: String?, animate: Boolean): Any? {
    val context = LocalContext.current
    return remember(context, url, animate) { MediaAccess.motion(context, url, animate) }
}

// Decodes a base64 "data:image/" URI; oversized payloads and undecodable data yield null.
private fun decodeInlinePreview(value: String?): ImageBitmap? {
    // Null, non-image, non-base64, oversized or undecodable input all return null and are never
    // cached.
    val source = value ?: return null
    if (!source.startsWith("data:image/")) return null
    // A cache hit skips all parsing, including the size check.
    inlinePreviews.get(source)?.let { return it }
    val comma = source.indexOf(',')
    // The header must end in ";base64" right before the comma, as in "data:image/png;base64,AAAA".
    if (comma < 0 || !source.substring(0, comma).endsWith(";base64")) return null
    // The length counts from the comma to the end, so only payloads of up to 65,536 characters are
    // decoded.
    if (source.length - comma > 65_536) return null
    // Malformed base64 throws, and that is turned into null here.
    val blob = runCatching { Base64.decode(source.substring(comma + 1), Base64.DEFAULT) }
        .getOrNull() ?: return null
    // BitmapFactory returns null for bytes it cannot read, which the safe call also turns into
    // null.
    val bitmap = runCatching { BitmapFactory.decodeByteArray(blob, 0, blob.size) }
        .getOrNull()?.asImageBitmap() ?: return null
    // Only successful decodes are stored, so a failing URI is parsed again on each request.
    inlinePreviews.put(source, bitmap)
    return bitmap
}

/**
 * Rounds to whole seconds and prints minutes:seconds with no hours. For example, 125.4 gives
 * "2:05", 3725 gives "62:05", and NaN or negative values give "0:00".
 */
fun formatDuration(seconds: Double): String {
    val total = if (seconds.isFinite()) seconds.roundToInt().coerceAtLeast(0) else 0
    return "%d:%02d".format(total / 60, total % 60)
}
