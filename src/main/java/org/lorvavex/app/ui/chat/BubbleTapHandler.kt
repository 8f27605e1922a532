package org.lorvavex.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.FalconHaptics

/**
 * Double-tap reactions are gated on selection mode, a configured quick reaction and the message no
 * longer being pending; long press and tap are always forwarded.
 */
internal class BubbleTapHandler(
    private val selecting: Boolean,
    private val quickReaction: String?,
    private val message: Message,
    private val haptics: HapticFeedback,
    private val onToggleReaction: (String) -> Unit,
    private val longPress: () -> Unit,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    // One recogniser for every gesture on the bubble: a double tap toggles the
    // quick reaction, a long press and a tap go to their own callbacks.
    override suspend fun PointerInputScope.invoke() {
        // With onDoubleTap set, a single tap reaches onTap only after the double-tap timeout
        // passes. A blocked double tap does nothing and never falls back to onTap.
        detectTapGestures(
            onDoubleTap = { _ ->
                if (!selecting && quickReaction != null && !message.pending) {
                    // The haptic fires only when the toggle actually happens.
                    FalconHaptics.tap(haptics)
                    onToggleReaction(quickReaction)
                }
            },
            onLongPress = { _ -> longPress() },
            onTap = { _ -> onTap() },
        )
    }
}
