/*
 * Wraps the sticker sheet's GIF-pick dependencies in one function object, so it can be passed
 * wherever a (SavedGif) -> Unit callback is expected; each call forwards to pickGif.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SavedGif
import org.lorvavex.app.data.StickerStore

internal class StickerSheetPickGif(
    private val onPickGif: (String) -> Unit,
    private val haptics: HapticFeedback,
    private val store: StickerStore,
    private val app: AppContainer,
    private val onDismiss: () -> Unit,
    private val owner: MutableState<String>,
    private val gifs: MutableState<List<SavedGif>>,
) : (SavedGif) -> Unit {
    override fun invoke(gif: SavedGif) {
        // The MutableState holders themselves are passed, not their values, so pickGif sees the
        // current owner and GIF list.
        pickGif(onPickGif, haptics, store, app, onDismiss, owner, gifs, gif)
    }
}
