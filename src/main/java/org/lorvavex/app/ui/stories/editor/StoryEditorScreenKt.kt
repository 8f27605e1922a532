package org.lorvavex.app.ui.stories.editor

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.ContentFrame
import kotlin.collections.listOf
import kotlin.ranges.coerceAtLeast
import kotlin.text.take
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryItemKind
import org.lorvavex.app.media.StoryPhotoComposer
import org.lorvavex.app.media.storyEditorMetrics
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.stories.camera.StoryDark
import org.lorvavex.app.ui.stories.camera.StoryShot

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
    onPick: (String) -> Unit,
    emojiSheetState: MutableState<Boolean>,
    pickerState: MutableState<Boolean>,
    placeDialogState: MutableState<Boolean>,
) {
    val metrics = remember(maxWidth, maxHeight) {
        storyEditorMetrics(maxWidth.value, maxHeight.value)
    }
    val canvasWidthPx = with(density) { metrics.canvasWidth.dp.toPx() }
    val canvasHeightPx = with(density) { metrics.canvasHeight.dp.toPx() }
    val canvasSize = Size(canvasWidthPx, canvasHeightPx)
    val marginPx = with(density) { 12.dp.toPx() }
    // Hit-test center for the trash, horizontally centered and 64dp above the canvas bottom. This
    // is the same point as the center of the 56dp trash circle drawn below at rest, so both must
    // change together.
    val trashCenter = Offset(canvasSize.width / 2f, canvasSize.height - with(density) { 64.dp.toPx() })
    // Drop radius is 52dp, wider than the 28dp radius of the drawn circle, so hovering registers
    // before the finger reaches the icon.
    val trashRadiusPx = with(density) { 52.dp.toPx() }
    // Centers the canvas in the height left after reserving 64dp, clamped so it never starts above
    // the top. With maxHeight 800 and canvasHeight 600 the top is (736 - 600) / 2 = 68dp; a canvas
    // taller than 736 gets 0.
    val canvasTop =
        (
            (
                (maxHeight.value - 64f).coerceAtLeast(0f) -
                    metrics.canvasHeight
            ) / 2f
        ).coerceAtLeast(0f)
    // Non-null while a drag is in progress. It shows the trash and hides the top buttons, hint and
    // caption.
    val dragState = remember { mutableStateOf<Long?>(null) }
    // These states are written by the gesture handlers and read by drawStoryCanvas, so the live
    // transform shows before it is committed to state.
    val dragOffsetState = remember { mutableStateOf(Offset.Zero) }
    val scaleState = remember { mutableFloatStateOf(1f) }
    val rotationState = remember { mutableFloatStateOf(0f) }
    val trashHoverState = remember { mutableStateOf(false) }
    val strokeState = remember { mutableStateOf<List<Offset>?>(null) }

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
        if (state.hasFrame) {
            // The first bitmap fills the frame cropped and is dimmed by a 30% black scrim. The
            // second is fitted undimmed above it, and the filter applies to both.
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
            // A video frame, when a player exists, is layered over both bitmaps.
            player?.let { exo ->
                ContentFrame(player = exo, modifier = Modifier.fillMaxSize())
            }
        } else {
            // Without a frame, the story is a solid colour parsed from state.background.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(StoryPhotoComposer.parseColor(state.background))),
            )
        }
        // Drawn above the media and below the gesture layers, so items appear over the photo yet
        // still receive touches.
        Canvas(Modifier.fillMaxSize()) {
            drawStoryCanvas(
                state,
                canvasSize,
                measurer,
                dragState,
                strokeState,
                dragOffsetState,
                scaleState,
                rotationState,
                trashHoverState,
            )
        }
        // Only Draw and Normal get a gesture layer; in other modes items can't be moved or drawn
        // on.
        when (modeState.value) {
            EditorMode.Draw ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(state.ink, state.brush) {
                            handleDrawGestures(state, metrics, canvasSize, strokeState)
                        },
                )
            EditorMode.Normal ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(state.items, canvasSize) {
                            handleItemGestures(
                                state,
                                marginPx,
                                canvasSize,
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
                            )
                        },
                )
            else -> {}
        }
        // Корзина появляется, пока элемент перетаскивают.
        if (dragState.value != null) {
            val trashScale by animateFloatAsState(
                if (trashHoverState.value) 1.2f else 1f,
                label = "trash",
            )
            // The offset subtracts half of 56dp, placing the circle's center at (canvasWidth / 2,
            // canvasHeight - 64) dp, which matches trashCenter.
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
                        if (trashHoverState.value) StoryDark.Missed else Color.Black.copy(alpha = 0.5f),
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
        if (dragState.value == null) {
            // Кнопки «назад» и «отключение звука» поверх кадра.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Leaving goes through leaveEditor with discardState instead of calling onLeave
                // directly.
                CanvasRoundButton(
                    Icons.Filled.KeyboardArrowLeft,
                    stringResource(R.string.stories_editor_back),
                ) { leaveEditor(state, onLeave, discardState) }
                Spacer(Modifier.weight(1f))
                // The mute toggle exists only for video.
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
        val drawMode = modeState.value == EditorMode.Draw
        if (drawMode) {
            StoryInkRow(
                ink = state.ink,
                onInk = { state.ink = it },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp),
            )
        }
        if (modeState.value == EditorMode.Background) {
            BackgroundRow(
                color = state.background,
                onColor = { state.background = it },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp),
            )
        }
        // Adjust mode on a video shows no card.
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
    // Placed in the outer scope, outside the clipped canvas. The caption shows only in Normal mode
    // with no drag.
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
                caption = state.caption,
                width = (metrics.canvasWidth - 24.0f).dp,
                onCaption = { state.caption = it.take(2048) },
                onFocused = { captionFocusState.value = it },
            )
        }
    }
    // The outer BoxWithConstraintsScope is passed explicitly, because inside this lambda the
    // receiver is no longer that scope.
    CapFontScale(1.24f) {
        storyEditorOverlay(
            this@storyEditorContent,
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
    if (textSheetState.value) {
        // With a selected item, the sheet edits its text, ink and style. With none, it starts
        // empty using the editor's current ink and style.
        StoryTextEditor(
            text = selectedState.value?.text.orEmpty(),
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
            onText = { updateTextEditor(state, selectedState, textSheetState, it) },
        )
    }
    if (emojiSheetState.value) {
        // Emoji items take StoryItem's default position, and picking one closes the sheet.
        StoryStickerSheet(
            onEmoji = {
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
        StoryPlaceDialog(
            onPick = {
                state.add(
                    StoryItem(
                        state.newId(),
                        StoryItemKind.Place,
                        it,
                        position = Offset(0.5f, 0.78f),
                    ),
                )
                placeDialogState.value = false
            },
            onDismiss = { placeDialogState.value = false },
        )
    }
    // Only the destructive action leaves, via confirmDiscard. Dismissing just hides the sheet and
    // keeps the edits.
    if (discardState.value) {
        FalconConfirmSheet(
            actions =
                listOf(
                    ConfirmAction(
                        title = stringResource(R.string.stories_editor_discard_yes),
                        destructive = true,
                        onConfirm = { confirmDiscard(onLeave, discardState) },
                    ),
                ),
            onDismiss = { discardState.value = false },
            title = stringResource(R.string.stories_editor_discard_title),
            message = stringResource(R.string.stories_editor_discard_text),
            cancelText = stringResource(R.string.stories_editor_discard_no),
        )
    }
}
