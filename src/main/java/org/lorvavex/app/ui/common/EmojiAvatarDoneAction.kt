/*
 * Turns an invocation into one avatar render: the callable class forwards to done, which renders
 * the current emoji and background to a bitmap off the main thread, encodes it to a JPEG file and
 * reports the file or the failure.
 */
package org.lorvavex.app.ui.common

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.media.AvatarRender

private class EmojiAvatarDoneAction(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val haptics: HapticFeedback, private val onDone: (File) -> Unit, private val onFailed: () -> Unit, private val context: Context, private val emoji: MutableState<String>, private val background: MutableIntState) : () -> Unit {
    override fun invoke() { done(scope, busy, haptics, onDone, onFailed, context, emoji, background) }
}

/**
 * Renders the chosen emoji avatar to a JPEG off the main thread and hands the file to [onDone], or
 * calls [onFailed]. Ignored while [busy]; [busy] is cleared before either callback.
 */
private fun done(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    haptics: HapticFeedback,
    onDone: (File) -> Unit,
    onFailed: () -> Unit,
    context: Context,
    emoji: MutableState<String>,
    background: MutableIntState,
) {
    // Reading and setting busy before the launch makes repeat invocations no-ops until the render
    // ends.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Cancellation is rethrown and ends the coroutine before the lines below run; any other
        // exception yields a null file.
        val file = runCatching {
            val image = withContext(Dispatchers.Default) { emojiAvatarPicture(emoji, background) }
            // This encode at quality 90 runs on the scope's dispatcher, not on Default.
            AvatarRender.jpeg(context, image, 90)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        busy.value = false
        if (file != null) {
            FalconHaptics.success(haptics); onDone(file)
        } else {
            onFailed()
        }
    }
}
