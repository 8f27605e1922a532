package org.lorvavex.app.ui.stories.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryStroke
import org.lorvavex.app.media.drawStoryItem
import org.lorvavex.app.media.drawStoryOverlay
import org.lorvavex.app.media.drawStoryStroke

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
    // Committed items and strokes go first, so the live stroke and the gesture preview land on
    // top.
    canvas.drawStoryOverlay(
        items = state.items,
        strokes = state.strokes,
        canvasSize = canvasSize,
        measurer = measurer,
        selectedId = selectedItemId(selectedIdState),
    )
    currentStroke(strokeState)?.let { canvas.drawStoryStroke(it, canvasSize) }
    // With no selection, or an id not found in items, no preview is drawn.
    val selected = state.items.firstOrNull { it.id == selectedItemId(selectedIdState) }
    if (selected != null) {
        // For example, a pan of 108 px on a 1080 px wide canvas shifts the center by 0.1.
        val pan = panOffset(panState)
        // Pan is in pixels while the item center is relative to the canvas size.
        val previewPos = Offset(
            x = selected.center.x + pan.x / canvasSize.width,
            y = selected.center.y + pan.y / canvasSize.height,
        )
        // The selected item is drawn again with the live gesture applied, as a preview over the
        // committed one. Scale is clamped to 0.3..6, so 2.0 times a gesture factor of 4 draws at
        // 6. Rotation is added without a limit.
        canvas.drawStoryItem(
            item = selected.copy(
                center = previewPos,
                scale = (selected.scale * scaleValue(scaleState)).coerceIn(0.3f, 6f),
                rotation = selected.rotation + rotationValue(rotationState),
            ),
            canvasSize = canvasSize,
            measurer = measurer,
            alpha = if (readFlag(highlightState)) 0.7f else 1f,
            trashAlpha = if (readFlag(highlightState)) 0.45f else 1f,
        )
    }
}
