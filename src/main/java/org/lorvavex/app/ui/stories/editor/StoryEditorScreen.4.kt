package org.lorvavex.app.ui.stories.editor

import android.content.Context
import android.net.Uri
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.media.StoryAdjust

// Bottom toolbar of the story editor; the buttons shown depend on the current editing mode.
@Composable
private fun BoxWithConstraintsScope.EditorToolbar(
    state: StoryEditorState,
    scope: CoroutineScope,
    context: Context,
    onExported: (Uri) -> Unit,
    editorMode: MutableState<EditorMode>,
    selectedItem: MutableState<StoryItem?>,
    showTextInput: MutableState<Boolean>,
    showStickers: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    measurer: TextMeasurer,
) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Export is reachable only in Normal mode. Every other mode returns to Normal through
        // Done.
        when (editorMode.value) {
            EditorMode.Normal -> {
                ToolButton(Icons.Filled.TextFields, stringResource(R.string.stories_editor_text)) {
                    // Clearing the selection first means the text input is not tied to an item
                    // that was selected earlier.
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
                // A background colour is offered only when there is no photo or video frame to
                // fill the canvas.
                if (!state.hasFrame) {
                    ToolButton(Icons.Filled.Palette, stringResource(R.string.stories_editor_background)) {
                        editorMode.value = EditorMode.Background
                    }
                }
                // This pushes the Next button to the far end of the row.
                Spacer(Modifier.weight(1f))
                NextButton(busy.value) {
                    // The busy flag blocks repeated taps from starting a second export while one
                    // is still running. It is cleared once the export coroutine finishes.
                    if (!busy.value) {
                        busy.value = true
                        scope.launch {
                            exportAndCompose(state, context, measurer, onExported)
                            busy.value = false
                        }
                    }
                }
            }
            EditorMode.Draw -> {
                ToolButton(Icons.Filled.Undo, stringResource(R.string.stories_editor_undo_stroke), state.strokes.isNotEmpty()) {
                    // This assigns a new list instead of mutating the existing one, so the change
                    // to the state is seen. The button is only enabled while there are strokes to
                    // undo.
                    state.strokes = state.strokes.dropLast(1)
                }
                // The two weighted spacers centre the brush picker between Undo and Done.
                Spacer(Modifier.weight(1f))
                BrushPicker(state.brush) { state.brush = it }
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
            EditorMode.Adjust -> {
                // Reset is enabled only while the adjustments differ from neutral.
                ResetButton(!state.adjust.isNeutral) { state.adjust = StoryAdjust.NEUTRAL }
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
            EditorMode.Background -> {
                Spacer(Modifier.weight(1f))
                DoneButton { editorMode.value = EditorMode.Normal }
            }
        }
    }
}
