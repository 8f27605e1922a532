/*
 * Builds the story editor. StoryEditorScreen decodes the shot's frame and a blurred backdrop off
 * the main thread, creates a looping player for video shots and creates the screen-level flags,
 * then hands all of it to storyEditorContent. storyEditorContent stacks, in order: the media
 * layer, a Canvas that redraws items and strokes from StoryEditorState through drawEditorOverlay,
 * a touch layer for the current mode, the caption field, the toolbar, and the sheets. Every edit
 * goes through the shared StoryEditorState. The in-flight drag, transform, trash hover and stroke
 * live in local states that are passed to the gesture handlers and read by the Canvas. The flags
 * reach storyEditorContent by position, so each flag's role there follows that function's
 * parameter names rather than its name in StoryEditorScreen.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import org.lorvavex.app.media.StoryStroke
import org.lorvavex.app.media.drawStoryItem
import org.lorvavex.app.media.drawStoryOverlay
import org.lorvavex.app.media.drawStoryStroke
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Undo
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.media.StoryAdjust
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.media.StoryItemKind
import org.lorvavex.app.ui.stories.camera.StoryDark
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.alpha
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.shrink
import org.lorvavex.app.media.StoryInks
import org.lorvavex.app.media.StoryPhotoComposer
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.media3.ui.compose.ContentFrame
import kotlin.collections.listOf
import kotlin.ranges.coerceAtLeast
import kotlin.text.take
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.media.storyEditorMetrics
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet

/** What the editor's canvas and toolbar are doing. */
enum class EditorMode { Normal, Draw, Adjust, Background }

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
    // Composition locals and the remembered scope, haptics and text measurer are read once here
    // and threaded down as plain arguments, because storyEditorContent and its helpers take them
    // as parameters instead of reading them.
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()
    val textMeasurer = remember { storyTextMeasurer(context) }

    // Keyed on shot, so a different shot gets a fresh StoryEditorState and every edit made to the
    // previous one is dropped. The same shot keeps its state across recompositions.
    val state = remember(shot) { StoryEditorState(shot) }
    DarkBackdropSystemBars()

    // These flags use plain remember, not keyed on shot. Passed by position, textOpen becomes
    // textSheetState, sheetOpen becomes emojiSheetState, pickerOpen becomes placeDialogState,
    // drawOpen becomes pickerState (the toolbar's busy flag), and musicOpen becomes
    // captionFocusState.
    val editorMode = remember { mutableStateOf(EditorMode.Normal) }
    // A text object being edited in place; null = a new text.
    val editingText = remember { mutableStateOf<StoryItem?>(null) }
    val textOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    val discardOpen = remember { mutableStateOf(false) }
    val drawOpen = remember { mutableStateOf(false) }
    val musicOpen = remember { mutableStateOf(false) }
    // Guards the auto-open below. If startsWithText flips false and then true again, the effect
    // relaunches but finds openedOnce already set and opens nothing.
    val openedOnce = remember { mutableStateOf(false) }

    // Gallery "text": open straight into an empty text editor, once.
    LaunchedEffect(startsWithText) {
        if (startsWithText && !openedOnce.value) {
            openedOnce.value = true
            // A null editingText makes the text editor start blank, and onCaptionCommitted then
            // adds a new item instead of replacing one.
            editingText.value = null
            textOpen.value = true
        }
    }

    /** Leaves the editor — discard-gated once anything was added. */
    fun leave() {
        if (state.changed) discardOpen.value = true else onBack()
    }

    // System back steps up one level: open overlays close first, then a
    // non-normal mode returns to Normal, then the editor is left.
    BackHandler {
        // Only the first matching branch runs, so one press closes the text editor, the sticker
        // sheet and the place dialog (pickerOpen) together without also leaving the current mode.
        when {
            textOpen.value || sheetOpen.value || pickerOpen.value -> {
                textOpen.value = false; sheetOpen.value = false; pickerOpen.value = false
            }
            editorMode.value != EditorMode.Normal -> editorMode.value = EditorMode.Normal
            else -> leave()
        }
    }

    // The source frame, decoded off the main thread; the backdrop is the
    // same frame, blurred off the main thread.
    val frame = produceState<ImageBitmap?>(null, shot) {
        // storyFrame runs on the IO dispatcher. Until it returns, frame.value stays null and the
        // fitted image layer in storyEditorContent draws nothing.
        value = withContext(Dispatchers.IO) { storyFrame(shot) }
    }
    // Keyed on frame.value, so the blur starts once the decoded frame arrives. The early return
    // leaves backdrop null while there is no frame. The blur runs on the Default dispatcher, which
    // is sized for CPU-bound work.
    val backdrop = produceState<ImageBitmap?>(null, frame.value) {
        val source = frame.value ?: return@produceState
        value = withContext(Dispatchers.Default) { storyBackdrop(source) }
    }

    // Only video shots get a player; photos yield null, which turns every player?. call below into
    // a no-op. Keyed on shot, so a new shot builds a new player.
    val player = remember(shot) {
        (shot as? StoryShot.Video)?.let { video ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(video.file)))
                // REPEAT_MODE_ALL loops the single clip, and prepare plus playWhenReady start
                // playback as soon as the media is ready.
                repeatMode = Player.REPEAT_MODE_ALL
                prepare()
                playWhenReady = true
            }
        }
    }
    // Releases the player when the screen leaves composition or when the remembered player is
    // replaced for a new shot. Without this, an ExoPlayer keeps its resources.
    DisposableEffect(player) {
        onDispose { player?.release() }
    }
    // Re-runs whenever muted or player changes, mapping muted to volume 0 and unmuted to full
    // volume 1.
    LaunchedEffect(state.muted, player) { player?.volume = if (state.muted) 0f else 1f }

    val adjust = state.adjust
    // A neutral adjustment gives a null filter, so both images draw unfiltered. Otherwise the
    // array from storyColorMatrix is wrapped as a ColorMatrix filter. Keyed on adjust, so every
    // slider move rebuilds it.
    val frameFilter = remember(adjust) {
        if (adjust.isNeutral()) null
        else ColorFilter.colorMatrix(ColorMatrix(storyColorMatrix(adjust).array))
    }

    val contentModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)

    BoxWithConstraints(contentModifier) {
        // Argument order decides the wiring: backdrop is passed as foregroundBitmap and frame as
        // backgroundBitmap. As a result, the blurred backdrop is drawn cropped underneath and the
        // sharp frame is fitted on top.
        storyEditorContent(density, state, onBack, player, haptic, shot, backdrop, frameFilter, frame, textMeasurer, editorMode, editingText, textOpen, discardOpen, musicOpen, scope, context, onReady, sheetOpen, drawOpen, pickerOpen)
    }
}

// Small helpers that read the editor's mode and the current story item, read and write
// several boolean flags, plus a helper that handles leaving the editor.
private fun currentMode(state: MutableState<EditorMode>): EditorMode = (state.value)
private fun currentItem(state: MutableState<StoryItem?>): StoryItem? = (state.value)

private fun isFlag1Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag1(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag2Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag3Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDiscardDialogShown(state: MutableState<Boolean>): Boolean = (state.value)
private fun setDiscardDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag5Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag5(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag6Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag6(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag7Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Leaves the editor, or asks to discard first when the story has unsaved changes.
 */
private fun leave(
    state: StoryEditorState,
    onLeave: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
) {
    if (state.changed) showDiscardDialog.value = true else onLeave()
}

/**
 * drawEditorOverlay reads the dragged item's id through this. A null id means nothing is being
 * dragged, so no item is skipped or previewed.
 */
private fun selectedItemId(state: MutableState<Long?>): Long? = state.value

private fun setPanOffset(state: MutableState<Offset>, offset: Offset) { state.value = offset }
private fun panOffset(state: MutableState<Offset>): Offset = state.value

private fun scaleValue(state: MutableFloatState): Float = state.floatValue

private fun rotationValue(state: MutableFloatState): Float = state.floatValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun currentStroke(state: MutableState<StoryStroke?>): StoryStroke? = state.value

private fun drawEditorOverlay(
    state: StoryEditorState,
    canvasSize: Size,
    measurer: TextMeasurer,
    selectedIdState: MutableState<Long?>,
    strokeState: MutableState<StoryStroke?>,
    panState: MutableState<Offset>,
    scaleState: MutableFloatState,
    rotationState: MutableFloatState,
    highlightState: MutableState<Boolean>,
    canvas: DrawScope,
) {
    // The dragged item is skipped here and drawn again last with its live transform. That keeps it
    // from being painted twice and puts it above everything else.
    canvas.drawStoryOverlay(
        items = state.items,
        strokes = state.strokes,
        canvas = canvasSize,
        measurer = measurer,
        skip = selectedItemId(selectedIdState),
    )
    // The stroke still being drawn is not yet in state.strokes, so it is painted separately, after
    // the overlay.
    currentStroke(strokeState)?.let { canvas.drawStoryStroke(it, canvasSize) }
    // Looks the dragged id up in state.items. If no item has that id, firstOrNull returns null and
    // no preview is drawn.
    val selected = state.items.firstOrNull { it.id == selectedItemId(selectedIdState) }
    if (selected != null) {
        val pan = panOffset(panState)
        // Pan is in pixels while the item center is relative to the canvas size.
        val previewPos = Offset(
            x = selected.center.x + pan.x / canvasSize.width,
            y = selected.center.y + pan.y / canvasSize.height,
        )
        // Preview only: pan, scale and rotation are applied to a copy, and state.items is not
        // changed here. Example: center.x 0.5 with pan.x 120 px on a 400 px canvas gives 0.8. A
        // stored scale of 2 times a pinch factor of 4 is 8, which is clamped to 6. Alpha drops to
        // 0.7 while the highlight flag, the trash hover, is set.
        canvas.drawStoryItem(
            item = selected.copy(
                center = previewPos,
                scale = (selected.scale * scaleValue(scaleState)).coerceIn(0.3f, 6f),
                rotation = selected.rotation + rotationValue(rotationState),
            ),
            canvas = canvasSize,
            measurer = measurer,
            alpha = if (readFlag(highlightState)) 0.7f else 1f,
        )
    }
}

// Bottom toolbar of the story editor; the buttons shown depend on the current editing mode.
@Composable
private fun BoxWithConstraintsScope.EditorToolbar(
    state: StoryEditorState,
    scope: CoroutineScope,
    context: Context,
    onExported: (PendingStory) -> Unit,
    editorMode: MutableState<EditorMode>,
    selectedItem: MutableState<StoryItem?>,
    showTextInput: MutableState<Boolean>,
    showStickers: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    measurer: TextMeasurer,
) {
    // Aligned to the bottom of the enclosing BoxWithConstraints, hence the extension on its scope.
    // The 64 dp height matches the 64 dp that storyEditorContent subtracts when centering the
    // canvas.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (editorMode.value) {
            EditorMode.Normal -> {
                ToolButton(Icons.Filled.TextFields, stringResource(R.string.stories_editor_text)) {
                    // Clearing the selection makes the text editor open blank and commit a new
                    // Text item.
                    selectedItem.value = null
                    showTextInput.value = true
                }
                ToolButton(Icons.Filled.EmojiEmotions, stringResource(R.string.stories_editor_stickers)) {
                    showStickers.value = true
                }
                ToolButton(Icons.Filled.Draw, stringResource(R.string.stories_editor_draw)) {
                    editorMode.value = EditorMode.Draw
                }
                // Adjust is photo-only; videos skip it.
                if (!state.isVideo && state.hasFrame) {
                    ToolButton(Icons.Filled.Tune, stringResource(R.string.stories_editor_adjust)) {
                        editorMode.value = EditorMode.Adjust
                    }
                }
                // Background colours are offered only when there is no frame. That is also the
                // only case in which storyEditorContent fills the canvas with state.background
                // instead of media.
                if (!state.hasFrame) {
                    ToolButton(Icons.Filled.Palette, stringResource(R.string.stories_editor_background)) {
                        editorMode.value = EditorMode.Background
                    }
                }
                Spacer(Modifier.weight(1f))
                // busy is checked and set before launching, so a second tap during an export
                // starts nothing. It is cleared after storyBuildAndReady returns; that function
                // also receives busy itself.
                NextButton(busy.value) {
                    if (!busy.value) {
                        busy.value = true
                        scope.launch {
                            storyBuildAndReady(state, context, measurer, onExported, busy)
                            busy.value = false
                        }
                    }
                }
            }
            EditorMode.Draw -> {
                // Undo removes only the newest stroke. The button is dimmed and ignores taps while
                // there are no strokes.
                ToolButton(Icons.Filled.Undo, stringResource(R.string.stories_editor_undo_stroke), state.strokes.isNotEmpty()) {
                    state.strokes = state.strokes.dropLast(1)
                }
                Spacer(Modifier.weight(1f))
                // The picker reports an index into its three sizes, and that index is stored
                // directly as state.brush.
                BrushPicker(state.brush) { state.brush = it }
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
            EditorMode.Adjust -> {
                // Enabled only while the adjustment differs from neutral. Restoring
                // StoryAdjust.NEUTRAL also makes frameFilter null again.
                ResetButton(!state.adjust.isNeutral()) { state.adjust = StoryAdjust.NEUTRAL }
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
            EditorMode.Background -> {
                // Background mode has only Done here, because the colour swatches are drawn by
                // storyEditorContent inside the canvas.
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
        }
    }
}

/**
 * Applies the text editor's result. The value is trimmed, so "  hi " becomes "hi". Empty text
 * deletes the item being edited, or does nothing when creating. Non-empty text replaces the edited
 * item using the current ink and textStyle, or adds a new Text item with a fresh id. In every case
 * the edited item is cleared and the passed flag, which at its one call site is the text sheet's
 * open flag, is set false.
 */
private fun onCaptionCommitted(
    state: StoryEditorState,
    editing: MutableState<StoryItem?>,
    captionFocused: MutableState<Boolean>,
    value: String,
) {
    val t = value.trim()
    val existing = editing.value
    when {
        t.isEmpty() && existing != null -> state.remove(existing.id)
        t.isNotEmpty() -> if (existing != null) {
            state.replace(existing.copy(text = t, ink = state.ink, style = state.textStyle))
        } else {
            state.add(
                StoryItem(
                    id = state.newId(), kind = StoryItemKind.Text, text = t,
                    ink = state.ink, style = state.textStyle,
                )
            )
        }
    }
    editing.value = null; captionFocused.value = false
}

/**
 * Hides the flag first, then runs the caller's dismiss callback.
 */
private fun onCaptionDismissed(onDismiss: () -> Unit, visible: MutableState<Boolean>) {
    visible.value = false; onDismiss()
}

/**
 * Caption input that wraps to at most three lines. The hint is drawn before the inner field only
 * while the value is empty. Focus changes are reported so storyEditorContent can shrink the gap
 * above the keyboard.
 */
@Composable
private fun CaptionField(
    value: String, width: Dp, onChange: (String) -> Unit, onFocus: (Boolean) -> Unit,
) {
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.width(width).clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = 0.42f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .onFocusChangedCompat(onFocus),
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        cursorBrush = SolidColor(StoryDark.gold), maxLines = 3,
        decorationBox = { inner ->
            if (value.isEmpty()) {
                Text(
                    stringResource(org.lorvavex.app.R.string.stories_editor_caption_hint),
                    style = TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp),
                )
            }
            inner()
        },
    )
}

/**
 * Forwards only the isFocused flag from each focus change.
 */
private fun Modifier.onFocusChangedCompat(onFocus: (Boolean) -> Unit): Modifier =
    this.onFocusChanged { onFocus(it.isFocused) }

/**
 * The outer 44 dp box is the touch target and carries the label; the 40 dp circle inside is what
 * shows. Taps just outside the visible circle still count.
 */
@Composable
private fun CanvasRoundButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    Box(
        modifier = Modifier.size(44.dp)
            .pointerInput(Unit) { detectTapGestures(onTap = { FalconHaptics.tap(haptics); onClick() }) }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.42f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}

/**
 * pointerInput is keyed on enabled, so the tap detector restarts and its check sees the current
 * value. A disabled button still receives taps but ignores them and plays no haptic.
 */
@Composable
private fun ToolButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(StoryDark.elevated)
            .border(1.dp, StoryDark.divider, CircleShape)
            .pointerInput(enabled) {
                detectTapGestures(onTap = {
                    if (enabled) { FalconHaptics.tap(haptics); onClick() }
                })
            }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = StoryDark.text)
    }
}

/**
 * While busy, the button is dimmed, shows a 13 dp spinner in place of the chevron and ignores
 * taps. Like ToolButton, its pointerInput is keyed on busy so the check stays current.
 */
@Composable
private fun NextButton(busy: Boolean, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    val label = stringResource(R.string.stories_editor_next)
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(CircleShape)
            .background(StoryDark.accentGradient)
            .alpha(if (busy) 0.7f else 1f)
            .pointerInput(busy) {
                detectTapGestures(onTap = {
                    if (!busy) { FalconHaptics.tap(haptics); onClick() }
                })
            }
            .padding(horizontal = 16.dp)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = FalconType.headline, autoSize = shrink(17.sp, 0.8f), color = StoryDark.onAccent, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        if (busy) CircularProgressIndicator(
            modifier = Modifier.size(13.dp), color = StoryDark.onAccent, strokeWidth = 2.dp,
        ) else Icon(
            Icons.Filled.ChevronRight, contentDescription = null,
            modifier = Modifier.size(13.dp), tint = StoryDark.onAccent,
        )
    }
}

/**
 * Pill button for the Done action. Accent gradient with
 * on-accent text.
 */
@Composable
private fun DoneButton(
    onClick: () -> Unit,
) {
    // Fixed pointerInput key, so the detector starts once and every tap plays a haptic and calls
    // onClick without any enabled check.
    val haptics = rememberHaptics()
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(StoryDark.accentGradient)
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    FalconHaptics.tap(haptics)
                    onClick()
                })
            }
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.stories_editor_done),
            color = StoryDark.onAccent,
            maxLines = 1,
            style = FalconType.headline,
        )
    }
}

/**
 * Secondary pill button for the Reset action.
 * Solid [StoryDark.elevated] fill with subtle [StoryDark.divider] border,
 * inactive state dims to 45% opacity.
 */
@Composable
private fun ResetButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    Box(
        modifier = Modifier
            .height(44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(StoryDark.elevated)
            .border(1.dp, StoryDark.divider, CircleShape)
            .pointerInput(enabled) {
                detectTapGestures(onTap = {
                    if (enabled) {
                        FalconHaptics.tap(haptics)
                        onClick()
                    }
                })
            }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.stories_editor_reset),
            color = StoryDark.text,
            maxLines = 1,
            style = FalconType.subheadline,
        )
    }
}

// Brush size picker: a row of circular buttons, one per brush size, where the
// selected one is highlighted and tapping one reports its index.
@Composable
private fun BrushPicker(selected: Int, onSelect: (Int) -> Unit) {
    val haptics = rememberHaptics()
    // labels and dots are read by the same index, so labels needs at least as many entries as
    // dots. The index is the value onSelect reports and the toolbar stores as state.brush.
    val labels = listOf(
        R.string.stories_brush_thin,
        R.string.stories_brush_medium,
        R.string.stories_brush_thick,
    )
    val dots = listOf(6.dp, 11.dp, 17.dp)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        dots.forEachIndexed { index, dot ->
            val label = stringResource(labels[index])
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (index == selected) StoryDark.elevated else Color.Transparent)
                    .then(
                        if (index == selected) {
                            // Only the selected size gets the elevated fill and the 1.5 dp gold
                            // ring; the others stay transparent.
                            Modifier.border(1.5.dp, StoryDark.gold, CircleShape)
                        } else {
                            Modifier
                        },
                    )
                    .pointerInput(index) {
                        // Keyed on index, the only value the handler closes over besides onSelect.
                        // A tap plays a haptic and reports this index.
                        detectTapGestures { FalconHaptics.tap(haptics); onSelect(index) }
                    }
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(dot)
                        .clip(CircleShape)
                        .background(StoryInks.color(selected)),
                )
            }
        }
    }
}

// Draws a horizontal row of selectable background colour swatches, where tapping
// a swatch plays a haptic tick and reports the chosen colour.
@Composable
private fun BackgroundRow(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    val haptics = rememberHaptics()
    val bgLabel = stringResource(R.string.stories_editor_background)
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Swatches come from StoryDark.backgrounds as hex strings. Selection is plain string
        // equality with the passed value, so a value not in that list highlights nothing.
        StoryDark.backgrounds.forEach { hex ->
            val isSel = hex == selected
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .then(
                        if (isSel) Modifier.border(2.5.dp, StoryDark.goldStrong, CircleShape) else Modifier,
                    )
                    .pointerInput(hex) {
                        detectTapGestures(onTap = {
                            FalconHaptics.tap(haptics)
                            onSelect(hex)
                        })
                    }
                    .semantics { contentDescription = bgLabel },
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(StoryPhotoComposer.parseColor(hex)))
                        .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                )
            }
        }
    }
}

// Card with brightness, contrast and saturation sliders; each change reports a
// copy of the adjustment via `onChange`.
@Composable
private fun AdjustCard(
    adjust: StoryAdjust,
    onChange: (StoryAdjust) -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(StoryDark.card.copy(alpha = 0.92f))
            .border(width = 1.dp, color = StoryDark.divider, shape = RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Slider ranges are brightness -0.3 to 0.3, contrast 0.7 to 1.3 and saturation 0 to 2.
        // Each copy changes one field, so the other two keep their current values.
        with(adjust) {
            AdjustSlider(
                label = stringResource(R.string.stories_editor_brightness),
                value = brightness,
                range = -0.3f..0.3f,
                onChange = { onChange(adjust.copy(brightness = it)) }
            )
            AdjustSlider(
                label = stringResource(R.string.stories_editor_contrast),
                value = contrast,
                range = 0.7f..1.3f,
                onChange = { onChange(adjust.copy(contrast = it)) }
            )
            AdjustSlider(
                label = stringResource(R.string.stories_editor_saturation),
                value = saturation,
                range = 0f..2f,
                onChange = { onChange(adjust.copy(saturation = it)) }
            )
        }
    }
}

// Labelled slider row used by AdjustCard.
@Composable
private fun AdjustSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit
) {
    Column {
        Text(
            text = label,
            style = FalconType.footnote.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
            color = StoryDark.textSecondary
        )
        // The label doubles as the slider's accessibility description, so each of the three
        // sliders is announced by its own name.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            modifier = Modifier
                .height(28.dp)
                .semantics {
                    contentDescription = label
                },
            colors = SliderDefaults.colors(
                thumbColor = StoryDark.gold,
                activeTrackColor = StoryDark.gold,
                inactiveTrackColor = StoryDark.divider
            )
        )
    }
}

@Composable
internal fun BoxWithConstraintsScope.storyEditorContent(
    density: Density,
    state: StoryEditorState,
    onLeave: () -> Unit,
    player: ExoPlayer?,
    feedback: HapticFeedback,
    shot: StoryShot,
    foregroundBitmap: State<ImageBitmap?>,
    filter: ColorFilter?,
    backgroundBitmap: State<ImageBitmap?>,
    measurer: TextMeasurer,
    modeState: MutableState<EditorMode>,
    selectedState: MutableState<StoryItem?>,
    textSheetState: MutableState<Boolean>,
    discardState: MutableState<Boolean>,
    captionFocusState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    onPick: (PendingStory) -> Unit,
    emojiSheetState: MutableState<Boolean>,
    pickerState: MutableState<Boolean>,
    placeDialogState: MutableState<Boolean>,
) {
    // Recomputed only when the available size changes. Metrics are dp values, converted to pixels
    // below for drawing and gesture math.
    val metrics = remember(maxWidth, maxHeight) {
        storyEditorMetrics(maxWidth.value, maxHeight.value)
    }
    val canvasWidthPx = with(density) { metrics.canvasWidth.dp.toPx() }
    val canvasHeightPx = with(density) { metrics.canvasHeight.dp.toPx() }
    val canvasSize = Size(canvasWidthPx, canvasHeightPx)
    // marginPx, trashCenter and trashRadiusPx go to the gesture handler. trashCenter is
    // horizontally centered and 64 dp above the canvas bottom, which is where the trash circle is
    // drawn.
    val marginPx = with(density) { 12.dp.toPx() }
    val trashCenter = Offset(canvasSize.width / 2f, canvasSize.height - with(density) { 64.dp.toPx() })
    val trashRadiusPx = with(density) { 52.dp.toPx() }
    // Centers the canvas vertically in the height left above the 64 dp toolbar, never going
    // negative. With maxHeight 800 and canvasHeight 640, (800 - 64 - 640) / 2 gives 48 dp. A
    // canvas taller than 736 would get a top of 0.
    val canvasTop =
        (
            (
                (maxHeight.value - 64f).coerceAtLeast(0f) -
                    metrics.canvasHeight
            ) / 2f
        ).coerceAtLeast(0f)
    // Live gesture state, passed to the gesture handlers and read by drawEditorOverlay. dragState
    // holds the dragged item's id, or null. The offset, scale and rotation are applied on top of
    // that item's stored values while drawing. trashHoverState marks the item as being over the
    // trash. strokeState holds the stroke being drawn in Draw mode.
    val dragState = remember { mutableStateOf<Long?>(null) }
    val dragOffsetState = remember { mutableStateOf(Offset.Zero) }
    val scaleState = remember { mutableFloatStateOf(1f) }
    val rotationState = remember { mutableFloatStateOf(0f) }
    val trashHoverState = remember { mutableStateOf(false) }
    val strokeState = remember { mutableStateOf<StoryStroke?>(null) }

    Box(
        Modifier
            .align(Alignment.TopCenter)
            .padding(top = canvasTop.dp)
            .width(metrics.canvasWidth.dp)
            .height(metrics.canvasHeight.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // With a frame, the layers stack as: blurred backdrop cropped to fill, a 30% black scrim
        // over it, the sharp frame fitted inside, then the video surface for video shots. Both
        // images take the adjustment filter. Without a frame, the canvas is filled with
        // state.background.
        if (state.hasFrame) {
            foregroundBitmap.value?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    colorFilter = filter,
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.3f)),
                )
            }
            backgroundBitmap.value?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                    colorFilter = filter,
                )
            }
            // The video surface is stacked above both still images and only exists when a player
            // was created.
            player?.let { exo ->
                ContentFrame(player = exo, modifier = Modifier.fillMaxSize())
            }
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(StoryPhotoComposer.parseColor(state.background))),
            )
        }
        // The draw block reads the gesture and editor states, so the drag preview and the live
        // stroke redraw as they change.
        Canvas(Modifier.fillMaxSize()) {
            drawEditorOverlay(
                state,
                canvasSize,
                measurer,
                dragState,
                strokeState,
                dragOffsetState,
                scaleState,
                rotationState,
                trashHoverState,
                this,
            )
        }
        // Only Draw and Normal get a touch layer. In Adjust and Background, touches on the canvas
        // reach no gesture handler.
        when (modeState.value) {
            EditorMode.Draw ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(state.ink, state.brush) {
                            // Keyed on ink and brush, so the draw handler restarts with the
                            // current pen whenever either changes. The canvas size is passed as an
                            // Offset in pixels.
                            with(StoryDrawHandler(state, metrics, Offset(canvasSize.width, canvasSize.height), strokeState)) { invoke() }
                        },
                )
            EditorMode.Normal ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(state.items, canvasSize) {
                            with(StoryEditorGestureHandler(
                                state,
                                marginPx,
                                Offset(canvasSize.width, canvasSize.height),
                                trashCenter,
                                trashRadiusPx,
                                feedback,
                                measurer,
                                dragState,
                                dragOffsetState,
                                scaleState,
                                rotationState,
                                trashHoverState,
                                selectedState,
                                textSheetState,
                            )) { invoke() }
                        },
                )
            else -> {}
        }
        // Корзина появляется, пока элемент перетаскивают.
        if (dragState.value != null) {
            // Animates to 1.2 while hovered. The offset centers the 56 dp circle on trashCenter:
            // with a 360 dp canvas, x is 180 - 28 = 152 dp. Because the offset stays fixed as the
            // size grows, the enlarged circle extends right and down.
            val trashScale by animateFloatAsState(
                if (trashHoverState.value) 1.2f else 1f,
                label = "trash",
            )
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        (metrics.canvasWidth / 2f).dp - 28.dp,
                        (metrics.canvasHeight - 64f).dp - 28.dp,
                    )
                    .size((56f * trashScale).dp)
                    .clip(CircleShape)
                    .background(
                        if (trashHoverState.value) StoryDark.missed else Color.Black.copy(alpha = 0.5f),
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.4f), CircleShape)
                    .semantics { contentDescription = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
        // The top buttons and the long-video hint are hidden while an item is being dragged,
        // leaving the canvas clear.
        if (dragState.value == null) {
            // Кнопки «назад» и «отключение звука» поверх кадра.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Goes through the top-level leave, which shows the discard sheet when the state
                // has changes and otherwise calls onLeave at once.
                CanvasRoundButton(
                    Icons.Filled.KeyboardArrowLeft,
                    stringResource(R.string.stories_editor_back),
                ) { leave(state, onLeave, discardState) }
                Spacer(Modifier.weight(1f))
                if (state.isVideo) {
                    CanvasRoundButton(
                        if (state.muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        if (state.muted) {
                            stringResource(R.string.stories_editor_unmute)
                        } else {
                            stringResource(R.string.stories_editor_mute)
                        },
                    ) { state.muted = !state.muted }
                }
            }
            // Подсказка для видео длиннее 60 секунд.
            if (((shot as? StoryShot.Video)?.seconds ?: 0.0) > 60.0) {
                // Non-video shots count as 0 seconds, so the hint shows only for videos longer
                // than 60 seconds.
                Row(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 62.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        Icons.Filled.ContentCut,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.stories_editor_long_video),
                        color = Color.White,
                        style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
        // At most one bottom panel shows inside the canvas: the ink row in Draw, the swatches in
        // Background, or the adjust card in Adjust (for photos only).
        val drawMode = modeState.value == EditorMode.Draw
        if (drawMode) {
            StoryInkRow(
                selected = state.ink,
                onSelect = { state.ink = it },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp),
            )
        }
        if (modeState.value == EditorMode.Background) {
            BackgroundRow(
                selected = state.background,
                onSelect = { state.background = it },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp),
            )
        }
        if (modeState.value == EditorMode.Adjust && !state.isVideo) {
            AdjustCard(
                adjust = state.adjust,
                onChange = { state.adjust = it },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 14.dp)
                        .padding(bottom = 12.dp),
            )
        }
    }
    // The caption field sits outside the canvas Box, on the whole screen, and shows only in Normal
    // mode with no drag. imePadding lifts it above the keyboard, and the bottom gap shrinks to 10
    // dp while the field is focused.
    if (modeState.value == EditorMode.Normal && dragState.value == null) {
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding()
                .padding(
                    bottom = if (captionFocusState.value) 10.dp else metrics.captionGap.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            CaptionField(
                value = state.caption,
                width = (metrics.canvasWidth - 24.0f).dp,
                onChange = { state.caption = it.take(2048) },
                onFocus = { captionFocusState.value = it },
            )
        }
    }
    // Composed after the canvas, so the toolbar draws over it, inside CapFontScale(1.24f).
    // Positionally, emojiSheetState becomes showStickers and pickerState becomes busy.
    CapFontScale(1.24f) {
        this@storyEditorContent.EditorToolbar(
            state,
            scope,
            context,
            onPick,
            modeState,
            selectedState,
            textSheetState,
            emojiSheetState,
            pickerState,
            measurer,
        )
    }
    // Opens for the selected item, or blank with the current default ink and style when
    // selectedState is null. Ink or style changes update the defaults for later texts and the
    // selected copy; with no selection the copy stays null.
    if (textSheetState.value) {
        StoryTextEditor(
            initial = selectedState.value?.text.orEmpty(),
            ink = selectedState.value?.ink ?: state.ink,
            style = selectedState.value?.style ?: state.textStyle,
            onInk = {
                state.ink = it
                selectedState.value = selectedState.value?.copy(ink = it)
            },
            onStyle = {
                state.textStyle = it
                selectedState.value = selectedState.value?.copy(style = it)
            },
            onDone = { onCaptionCommitted(state, selectedState, textSheetState, it) },
        )
    }
    if (emojiSheetState.value) {
        // Picking an emoji adds it and closes the sheet. The place option closes the sheet and
        // opens the place dialog through placeDialogState.
        StoryStickerSheet(
            onPick = {
                state.add(StoryItem(state.newId(), StoryItemKind.Emoji, it))
                emojiSheetState.value = false
            },
            onPlace = {
                emojiSheetState.value = false
                placeDialogState.value = true
            },
            onDismiss = { emojiSheetState.value = false },
        )
    }
    if (placeDialogState.value) {
        // Place items start at relative center (0.5, 0.78): horizontally centered and 78% of the
        // way down the canvas. These are the same relative units that drawEditorOverlay divides
        // pan by.
        StoryPlaceDialog(
            onAdd = {
                state.add(
                    StoryItem(
                        state.newId(),
                        StoryItemKind.Place,
                        it,
                        center = Offset(0.5f, 0.78f),
                    ),
                )
                placeDialogState.value = false
            },
            onDismiss = { placeDialogState.value = false },
        )
    }
    // Confirming clears the flag before calling onLeave. Dismissing only hides the sheet and keeps
    // every edit.
    if (discardState.value) {
        FalconConfirmSheet(
            actions =
                listOf(
                    ConfirmAction(
                        title = stringResource(R.string.stories_editor_discard_yes),
                        destructive = true,
                        onClick = { discardState.value = false; onLeave() },
                    ),
                ),
            onDismiss = { discardState.value = false },
            title = stringResource(R.string.stories_editor_discard_title),
            message = stringResource(R.string.stories_editor_discard_text),
            cancelTitle = stringResource(R.string.stories_editor_discard_no),
        )
    }
}
