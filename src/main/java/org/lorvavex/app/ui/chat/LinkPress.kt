package org.lorvavex.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * Handles presses that start over a link in [text].
 *
 * A press held past the long-press timeout gives haptic feedback, invokes
 * [onLongPress] and consumes the rest of the gesture.
 *
 * While [selecting], a tap on a link that is released within the touch slop
 * and not consumed elsewhere is consumed and invokes [onSelectTap] instead.
 */
fun Modifier.linkLongPress(
    text: AnnotatedString,
    layout: () -> TextLayoutResult?,
    selecting: Boolean,
    haptics: HapticFeedback,
    onLongPress: () -> Unit,
    onSelectTap: () -> Unit,
): Modifier = pointerInput(text, selecting) {
    awaitEachGesture {
        // Listens in the Initial pass and accepts an already consumed down, so the press is seen
        // before the text's own handlers act on it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Without a layout, positions cannot be mapped to characters, so the gesture is ignored.
        val layoutResult = layout() ?: return@awaitEachGesture
        if (!isOnLink(text, layoutResult, down.position)) return@awaitEachGesture
        val slop = viewConfiguration.touchSlop
        var released: PointerInputChange? = null
        var consumed = false
        val completed = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                when {
                    // The tracked pointer is missing from the event, so the press cannot end as a
                    // tap.
                    change == null -> {
                        consumed = true
                        break
                    }

                    change.changedToUpIgnoreConsumed() -> {
                        released = change
                        break
                    }

                    // Consumed elsewhere or moved past the touch slop: not a tap.
                    change.isConsumed || (change.position - down.position).getDistance() > slop -> {
                        consumed = true
                        break
                    }
                }
            }
            // Reached only after a break. The timeout yields null instead, which marks a long
            // press.
            true
        }
        if (completed == null) {
            // Held past the long-press timeout: report the long press and
            // consume the rest of the gesture.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onLongPress()
            // Every change is consumed until all pointers are up, so the release does not also act
            // as a tap or click.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
                if (event.changes.none { it.pressed }) break
            }
        } else if (!consumed && selecting) {
            // A tap while selecting goes to onSelectTap and is consumed.
            released?.let {
                it.consume()
                onSelectTap()
            }
        }
    }
}

private fun isOnLink(text: AnnotatedString, layout: TextLayoutResult, position: Offset): Boolean {
    // getLineForVerticalPosition maps positions above or below the text to the first or last line,
    // so those positions are rejected first.
    if (position.y < 0f || position.y > layout.size.height) return false
    val line = layout.getLineForVerticalPosition(position.y)
    // Blank space beside a shorter line would otherwise map to that line's nearest character.
    if (position.x < layout.getLineLeft(line) || position.x > layout.getLineRight(line)) return false
    val offset = layout.getOffsetForPosition(position)
    if (text.getLinkAnnotations(offset, offset + 1).isNotEmpty()) return true
    // getOffsetForPosition rounds to the nearest character boundary, so the
    // right half of a link's last glyph maps to the character past it. Match
    // the character before the position as long as the position is not past
    // the link's right edge.
    return offset > 0 &&
        text.getLinkAnnotations(offset - 1, offset).isNotEmpty() &&
        position.x <= layout.getHorizontalPosition(offset, true)
}
