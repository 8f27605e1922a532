package org.lorvavex.app.ui.stories.editor

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PendingStory
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.storyColorMatrix
import org.lorvavex.app.media.storyTextMeasurer
import org.lorvavex.app.ui.stories.camera.StoryShot

/**
 * Story editor for a captured [shot]. All editing happens on [StoryEditorState].
 *
 * [startsWithText] opens straight into an empty text editor instead of the
 * finished canvas.
 */
@Composable
fun StoryEditorScreen(
    app: AppContainer,
    shot: StoryShot,
    startsWithText: Boolean,
    onBack: () -> Unit,
    onReady: (PendingStory) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()
    val textMeasurer = remember { context.storyTextMeasurer() }

    // Keyed on shot, so a new shot starts with fresh edits, while recomposition with the same shot
    // keeps them.
    val state = remember(shot) { StoryEditorState(shot) }
    DarkBackdropSystemBars()

    val editorMode = remember { mutableStateOf(EditorMode.Normal) }
    // A text object being edited in place; null = a new text.
    val editingText = remember { mutableStateOf<StoryItem?>(null) }
    val textOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    val discardOpen = remember { mutableStateOf(false) }
    val drawOpen = remember { mutableStateOf(false) }
    val musicOpen = remember { mutableStateOf(false) }
    val openedOnce = remember { mutableStateOf(false) }

    // Gallery "text": open straight into an empty text editor, once.
    LaunchedEffect(startsWithText) {
        // If startsWithText flips back to true later, openedOnce stops the text editor from
        // opening a second time.
        if (startsWithText && !openedOnce.value) {
            openedOnce.value = true
            editingText.value = null
            textOpen.value = true
        }
    }

    /** Leaves the editor — discard-gated once anything was added. */
    fun leave() {
        // With nothing added, back leaves at once with no confirmation.
        if (state.hasContent) discardOpen.value = true else onBack()
    }

    // System back steps up one level: open overlays close first, then a
    // non-normal mode returns to Normal, then the editor is left.
    BackHandler {
        when {
            textOpen.value || sheetOpen.value || pickerOpen.value -> {
                // One back press closes all three overlays together.
                textOpen.value = false; sheetOpen.value = false; pickerOpen.value = false
            }
            editorMode.value != EditorMode.Normal -> editorMode.value = EditorMode.Normal
            else -> leave()
        }
    }

    // The source frame, decoded off the main thread; the backdrop is the
    // same frame, blurred off the main thread.
    val frame = produceState<ImageBitmap?>(null, shot) {
        value = withContext(Dispatchers.IO) { shot.renderShotFrame() }
    }
    val backdrop = produceState<ImageBitmap?>(null, frame.value) {
        // Until the frame has decoded, the backdrop stays null; it is redone whenever a new frame
        // arrives.
        val source = frame.value ?: return@produceState
        value = withContext(Dispatchers.Default) { blurBackdrop(source) }
    }

    // Only video shots get a player; for photos this is null and every player call below is
    // skipped.
    val player = remember(shot) {
        (shot as? StoryShot.Video)?.let { video ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(video.file)))
                repeatMode = Player.REPEAT_MODE_ALL
                prepare()
                playWhenReady = true
            }
        }
    }
    // Releases the player when the shot changes and a new one is built, or when the editor leaves
    // composition.
    DisposableEffect(player) {
        onDispose { player?.release() }
    }
    // Keyed on player too, so a newly built player picks up the current mute state; muting lowers
    // volume and playback keeps running.
    LaunchedEffect(state.muted, player) { player?.volume = if (state.muted) 0f else 1f }

    val adjust = state.adjust
    val frameFilter = remember(adjust) {
        // A neutral adjustment gives no filter, so the frame draws untouched; the filter is
        // rebuilt only when adjust changes.
        if (adjust.isNeutral()) null
        else ColorFilter.colorMatrix(ColorMatrix(storyColorMatrix(adjust).array))
    }

    val contentModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)

    BoxWithConstraints(contentModifier) {
        storyEditorContent(density, state, onBack, player, haptic, shot, backdrop, frameFilter, frame, textMeasurer, editorMode, editingText, textOpen, discardOpen, musicOpen, scope, context, onReady, sheetOpen, drawOpen, pickerOpen)
    }
}
