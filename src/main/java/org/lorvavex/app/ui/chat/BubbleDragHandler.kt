/*
 * Turns a horizontal drag on a message bubble into a reply gesture by writing the offset into drag
 * and the threshold-crossed flag into passed. Rightward, the bubble tracks the finger and then
 * slows past rightThreshold. Leftward, it moves at 0.65 pace and is capped at -leftLimit.
 * Releasing past the active threshold calls onReply, and both end and cancel reset both states.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.design.FalconHaptics
import kotlin.math.abs

internal class BubbleDragHandler(
    private val selecting: Boolean,
    private val rightThreshold: Float,
    private val leftThreshold: Float,
    private val onReply: () -> Unit,
    private val drag: MutableFloatState,
    private val passed: MutableState<Boolean>,
    private val leftLimit: Float,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    // The reply drag: the message slides aside, and releasing past either
    // threshold fires the reply.
    override suspend fun PointerInputScope.invoke() {
        // While selecting, no drag detector runs, so the bubble cannot slide.
        if (selecting) return
        detectHorizontalDragGestures(
            onHorizontalDrag = { _, dragAmount ->
                val raw = drag.floatValue + dragAmount
                drag.floatValue =
                    if (raw > 0f) {
                        if (raw > rightThreshold) {
                            // Past the threshold only a quarter of the excess counts: drag 96 plus
                            // 44 gives raw 140 and, with threshold 100, an offset of 110.
                            rightThreshold + (raw - rightThreshold) * 0.25f
                        } else {
                            raw
                        }
                    } else {
                        (drag.floatValue + dragAmount * 0.65f).coerceAtLeast(-leftLimit)
                    }
                val armed =
                    (drag.floatValue > 0f && drag.floatValue >= rightThreshold) ||
                        (drag.floatValue < 0f && -drag.floatValue >= leftThreshold * 0.65f)
                if (armed && !passed.value) {
                    // Because passed gates this branch, the buzz fires once per crossing.
                    FalconHaptics.threshold(haptics)
                    passed.value = true
                } else if (!armed) {
                    // Falling back below the threshold clears the flag, so the next crossing
                    // buzzes again.
                    passed.value = false
                }
            },
            onDragEnd = {
                val threshold = if (drag.floatValue > 0f) rightThreshold else leftThreshold * 0.65f
                if (abs(drag.floatValue) >= threshold) {
                    // The left side uses the same 0.65 scaling as the armed check, so a
                    // leftThreshold of 80 fires at -52 or beyond.
                    onReply()
                }
                drag.floatValue = 0f
                passed.value = false
            },
            onDragCancel = {
                drag.floatValue = 0f
                passed.value = false
            },
        )
    }
}
