/*
 * Packs a fixed ref string with the haptics, target, container, pick callback and chat state into
 * a no-argument callback that forwards every call to pickChatTheme.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.data.AppContainer

internal class PickChatThemeRef(
    private val ref: String,
    private val haptics: HapticFeedback,
    private val target: ThemeTarget,
    private val app: AppContainer,
    private val onPickChat: (String?) -> Unit,
    private val chat: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same stored ref, so repeated taps repeat the same pick.
        pickChatTheme(haptics, target, app, onPickChat, chat, ref)
    }
}
