package org.lorvavex.app.ui.common

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Binds every argument of done for use as a no-argument callback; done receives the state holders
 * themselves, not their current values.
 */
private class EmojiAvatarDoneAction(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val haptics: HapticFeedback, private val onDone: (File) -> Unit, private val onFailed: () -> Unit, private val context: Context, private val emoji: MutableState<String>, private val background: MutableIntState) : () -> Unit {
    override fun invoke() { done(scope, busy, haptics, onDone, onFailed, context, emoji, background) }
}
