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

private const val MAX_INLINE_PREVIEW_CHARS = 65_536

private val inlinePreviews = LruCache<String, ImageBitmap>(128)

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
    // Keyed on the source list, so shown() runs again only when a different media list arrives.
    // Grid indexes refer to this mapped list.
    val items = remember(media) { media.map { it.shown() } }
    // all() is true for an empty list, so without this return an empty grid would be drawn.
    if (items.isEmpty()) return
    // Only images, GIFs and videos share one grid; anything else is stacked per item.
    val allMedia = items.all {
        it.type == "image" || it.type == "gif" || it.type == "video"
    }
    if (allMedia) {
        val openMedia = remember(items, onOpenImage, onOpenVideo) {
            { idx: Int ->
                val tapped = items[idx]
                // The viewer gets the whole mixed list, videos included, so the tapped index still
                // matches the grid position.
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
                        // Both sides are resolved URLs, so the raw item.url is never compared with
                        // voicePlayingUrl.
                        val isPlaying = MediaAccess.url(item.url) == voicePlayingUrl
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
                        // A stacked image opens alone at index 0, so the viewer does not page into
                        // neighbouring items.
                        val one = remember(item, onOpenImage) {
                            { _: Int -> onOpenImage(listOf(item), 0) }
                        }
                        // Only the shared grid carries the stamp.
                        MediaGrid(listOf(item), touch, null, one)
                    }
                    "video" -> {
                        val vid = remember(item, onOpenVideo) {
                            { _: Int -> onOpenVideo(item) }
                        }
                        MediaGrid(listOf(item), touch, null, vid)
                    }
                    else -> {
                        val open = remember(item, onOpenFile) { { onOpenFile(item) } }
                        FileBubble(item = item, mine = mine, touch = touch, onOpen = open)
                    }
                }
            }
        }
    }
}
