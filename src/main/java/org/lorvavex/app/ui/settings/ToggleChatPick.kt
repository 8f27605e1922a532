package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.data.Chat
import org.lorvavex.app.design.FalconHaptics

/** Tapping a row flips that chat in or out of the selection. */
internal class ToggleChatPick(
    private val haptics: HapticFeedback,
    private val picked: MutableState<Set<String>>,
    private val inside: Boolean,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        FalconHaptics.tap(haptics)
        // inside is fixed when this is built, so each instance only removes or only adds. Both
        // produce a new set, which updates the state.
        picked.value = if (inside) picked.value - chat.id else picked.value + chat.id
    }
}
