/*
 * Wraps the sticker sheet's sticker-pick dependencies in one function object, so it can be passed
 * wherever a (Sticker) -> Unit callback is expected; each call forwards to pickSticker.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Sticker
import org.lorvavex.app.data.StickerStore

internal class StickerSheetPickSticker(
    private val haptics: HapticFeedback,
    private val store: StickerStore,
    private val app: AppContainer,
    private val onPick: (Sticker) -> Unit,
    private val onDismiss: () -> Unit,
    private val owner: MutableState<String>,
    private val recent: MutableState<List<Sticker>>,
) : (Sticker) -> Unit {
    override fun invoke(sticker: Sticker) {
        // The owner and recent holders are passed as MutableState rather than snapshots, so
        // pickSticker reads their values at call time.
        pickSticker(haptics, store, app, onPick, onDismiss, owner, recent, sticker)
    }
}
