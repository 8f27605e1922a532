package org.lorvavex.app.ui.stories.editor

import androidx.compose.runtime.MutableState
import org.lorvavex.app.media.StoryItem

// Small helpers that read the editor's mode and the current story item, read and write
// several boolean flags, plus a helper that handles leaving the editor.
private fun currentMode(state: MutableState<EditorMode>): EditorMode = (state.value)
/**
 * Null means there is no current story item.
 */
private fun currentItem(state: MutableState<StoryItem?>): StoryItem? = (state.value)

/**
 * Every flag helper takes the same MutableState<Boolean> type, so passing the wrong flag still
 * compiles.
 */
private fun isFlag1Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag1(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag2Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFlag3Set(state: MutableState<Boolean>): Boolean = (state.value)
private fun setFlag3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * leave() sets this flag instead of leaving while the story has changes.
 */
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
    // With unsaved changes, onLeave is not called; only the dialog flag is set, so leaving then
    // depends on whoever handles that dialog.
    if (state.changed) showDiscardDialog.value = true else onLeave()
}
