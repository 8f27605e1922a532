/*
 * Handles one press on the story canvas: it hit-tests items from last to first, accumulates pan,
 * zoom and rotation into the passed-in states while any pointer stays down, then on release
 * deletes the item, opens it for text editing, or writes back its new transform. The target is
 * captured once at the first down, so later moves never switch items. The drag states are reset at
 * the start, and dragId and overTrash are cleared again at the end.
 */
package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.TextMeasurer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryItemKind
import org.lorvavex.app.media.storyDistance
import org.lorvavex.app.media.storyItemHit

/**
 * The whole-item drag gesture: grab the top-most item under the
 * finger, drag / scale / rotate it live, and on release either drop it
 * on the trash zone (delete), tap it open (text edit), or commit the
 * new transform. Entering the trash zone buzzes.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
internal suspend fun AwaitPointerEventScope.handleStoryDrag(
    state: StoryEditorState,
    slopPx: Float,
    canvasPx: Offset,
    trashCenter: Offset,
    trashReach: Float,
    haptics: HapticFeedback,
    measurer: TextMeasurer,
    dragId: MutableState<Long?>,
    dragPan: MutableState<Offset>,
    dragZoom: MutableFloatState,
    dragRotation: MutableFloatState,
    overTrash: MutableState<Boolean>,
    editingText: MutableState<StoryItem?>,
    textOpen: MutableState<Boolean>,
) {
    // requireUnconsumed = false lets a down that another handler already consumed still start a
    // drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Topmost item under the finger, or nothing happens.
    val target = state.items.asReversed().firstOrNull {
        storyItemHit(it, down.position, Size(canvasPx.x, canvasPx.y), measurer, slopPx)
    } ?: return
    // Fresh identity values each gesture, because the loop below only adds to or multiplies these
    // states.
    dragId.value = target.id
    dragPan.value = Offset.Zero
    dragZoom.floatValue = 1f
    dragRotation.floatValue = 0f
    overTrash.value = false
    var horizontal = false
    var event = awaitPointerEvent()
    // Runs until every pointer is up, so a second finger can join for pinch and rotate.
    while (event.changes.any { it.pressed }) {
        dragPan.value += event.calculatePan()
        // Zoom compounds per event: factors 1.1 then 1.2 give 1.32.
        dragZoom.floatValue *= event.calculateZoom()
        dragRotation.floatValue += event.calculateRotation()
        // Latches true once the total pan passes slopPx in any direction and never resets, even if
        // the finger returns to its start.
        if (dragPan.value.getDistance() > slopPx) horizontal = true
        // Pixel center: a normalized center of (0.5, 0.5) on a 1000×2000 canvas with pan (100,
        // -50) gives (600, 950).
        val live = Offset(
            canvasPx.x * target.center.x + dragPan.value.x,
            canvasPx.y * target.center.y + dragPan.value.y,
        )
        val isOverTrash = storyDistance(live, trashCenter) < trashReach
        // Reacting only to a change makes the buzz fire once per entry, not on every move inside
        // the zone.
        if (isOverTrash != overTrash.value) {
            overTrash.value = isOverTrash
            // Buzz on entering the trash zone.
            if (isOverTrash) FalconHaptics.threshold(haptics)
        }
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
    val center = Offset(
        canvasPx.x * target.center.x + dragPan.value.x,
        canvasPx.y * target.center.y + dragPan.value.y,
    )
    // Order matters: deletion needs real movement, so a still tap on an item already in the zone
    // never deletes it. In the commit case the center is normalized and clamped to 0..1 (x 1100 on
    // a 1000 px canvas becomes 1), and scale is clamped to 0.3..6.
    when {
        horizontal && storyDistance(center, trashCenter) < trashReach -> {
            // Dropped on the trash: it goes.
            FalconHaptics.action(haptics)
            state.remove(target.id)
        }
        // Exact float equality: any pinch or twist at all sends a slop-free gesture to the commit
        // branch instead.
        !horizontal && dragZoom.floatValue == 1f && dragRotation.floatValue == 0f -> {
            // A clean tap: texts reopen for editing.
            if (target.kind == StoryItemKind.Text) {
                editingText.value = target
                textOpen.value = true
            }
        }
        else -> state.replace(
            target.copy(
                center = Offset(
                    (center.x / canvasPx.x).coerceIn(0f, 1f),
                    (center.y / canvasPx.y).coerceIn(0f, 1f),
                ),
                scale = (target.scale * dragZoom.floatValue).coerceIn(0.3f, 6f),
                rotation = target.rotation + dragRotation.floatValue,
            ),
        )
    }
    // Pan, zoom and rotation keep their last values until the next gesture resets them.
    dragId.value = null
    overTrash.value = false
}
