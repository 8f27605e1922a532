/*
 * Holds one story draft as Compose state, so UI that reads these properties recomposes when they
 * change. Edits assign new lists instead of mutating the old ones, which is what triggers the
 * state update. build then renders items and strokes off the main thread into a PNG overlay and
 * packs it with the shot's source, adjustments and caption into a PendingStory.
 */
package org.lorvavex.app.ui.stories.editor

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextMeasurer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.PendingStory
import org.lorvavex.app.media.StoryAdjust
import org.lorvavex.app.media.StoryFiles
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryStroke
import org.lorvavex.app.media.StoryTextStyle
import org.lorvavex.app.media.renderStoryOverlay
import org.lorvavex.app.ui.stories.camera.StoryShot
import java.io.FileOutputStream

class StoryEditorState(val shot: StoryShot) {
    var items by mutableStateOf(listOf<StoryItem>())

    var strokes by mutableStateOf(listOf<StoryStroke>())

    var adjust by mutableStateOf(StoryAdjust.NEUTRAL)

    var caption by mutableStateOf("")

    var muted by mutableStateOf(false)

    var ink by mutableIntStateOf(0)

    var textStyle by mutableStateOf<StoryTextStyle>(StoryTextStyle.Plain)

    var brush by mutableIntStateOf(1)

    /**
     * Background shots start from their own color; other shots get the fixed fallback, which build
     * only uses when the shot is a Background.
     */
    var background by mutableStateOf((shot as? StoryShot.Background)?.color ?: "#1C1A16")

    private var nextId = 1L

    /**
     * Returns the current value and then advances it, so ids run 1, 2, 3 within this state.
     */
    fun newId() = nextId++

    val isVideo get() = shot is StoryShot.Video

    // A plain background story has no photo or video frame.
    val hasFrame get() = shot !is StoryShot.Background

    /**
     * Muting, the background color and tool choices do not count as changes.
     */
    val changed get() = items.isNotEmpty() || strokes.isNotEmpty() ||
        !adjust.isNeutral() || caption.isNotBlank()

    fun add(item: StoryItem) { items = items + item }

    fun replace(item: StoryItem) {
        // Drops any item with the same id and appends the new one, so the edited item moves to the
        // end; an unknown id just adds it.
        items = items.filterNot { it.id == item.id } + item
    }

    fun remove(id: Long) { items = items.filterNot { it.id == id } }

    // Renders items and strokes into an overlay PNG and assembles the pending story.
    suspend fun build(context: Context, measurer: TextMeasurer): PendingStory =
        withContext(Dispatchers.Default) {
            // The overlay is rendered at 9:16, smaller for video.
            val w = if (isVideo) 720 else 1080
            val h = if (isVideo) 1280 else 1920

            val overlay = renderStoryOverlay(items, strokes, w, h, measurer)
            val overlayPath = overlay?.let { bmp ->
                val file = StoryFiles.new(context, "png")
                // A failed write gives a null overlay path instead of an exception, and the bitmap
                // is recycled either way.
                runCatching {
                    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    file.path
                }.also { bmp.recycle() }.getOrNull()
            }

            // Trim is capped at 60 seconds, so a 75.5 s clip gives 60.0 and a 12 s clip gives
            // 12.0; non-video shots get 60.0. The caption is trimmed, cut to 2048 characters, and
            // becomes null when blank.
            PendingStory(
                type = if (isVideo) "video" else "image",
                sourcePath = when (val s = shot) {
                    is StoryShot.Photo -> s.file.path
                    is StoryShot.Video -> s.file.path
                    is StoryShot.Background -> null
                },
                overlayPath = overlayPath,
                bgColor = if (shot is StoryShot.Background) background else null,
                brightness = adjust.brightness,
                contrast = adjust.contrast,
                saturation = adjust.saturation,
                muted = muted,
                trimSeconds = ((shot as? StoryShot.Video)?.seconds ?: 60.0).coerceAtMost(60.0),
                content = caption.trim().take(2048).ifBlank { null },
            )
        }
}
