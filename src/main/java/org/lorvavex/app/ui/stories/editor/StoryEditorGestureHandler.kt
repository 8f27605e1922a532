/*
 * Connects the editor's item gesture to Compose pointer input. The handler holds the editor state,
 * the canvas and trash geometry, haptics, the text measurer and the shared mutable drag and
 * text-editing states. It passes all of them unchanged to handleStoryDrag once per gesture, so
 * that function writes straight into the states its creator also holds.
 */
package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextMeasurer
import org.lorvavex.app.media.StoryItem

/** Runs the editor's item gesture (drag, zoom, rotate, drop on trash) for every pointer gesture. */
internal class StoryEditorGestureHandler(
    private val state: StoryEditorState,
    private val slopPx: Float,
    private val canvasPx: Offset,
    private val trashCenter: Offset,
    private val trashReach: Float,
    private val haptics: HapticFeedback,
    private val measurer: TextMeasurer,
    private val dragId: MutableState<Long?>,
    private val dragPan: MutableState<Offset>,
    private val dragZoom: MutableFloatState,
    private val dragRotation: MutableFloatState,
    private val overTrash: MutableState<Boolean>,
    private val editingText: MutableState<StoryItem?>,
    private val textOpen: MutableState<Boolean>
) : PointerInputEventHandler {
    /**
     * Runs as the body of the pointer-input coroutine, which is why it is a suspending extension
     * on PointerInputScope.
     */
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture restarts its block after all pointers lift, so each new touch sequence
        // gets a fresh handleStoryDrag call.
        awaitEachGesture {
            // Arguments are passed by position, so their order must match handleStoryDrag's
            // parameter list.
            handleStoryDrag(
                state,
                slopPx,
                canvasPx,
                trashCenter,
                trashReach,
                haptics,
                measurer,
                dragId,
                dragPan,
                dragZoom,
                dragRotation,
                overTrash,
                editingText,
                textOpen
            )
        }
    }
}
