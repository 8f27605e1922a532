/*
 * Wraps the dependencies for tagging a saved GIF with keywords in a two-argument function object;
 * each call forwards the GIF and the raw keywords string to tagGif.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SavedGif
import org.lorvavex.app.data.StickerStore

internal class StickerSheetTagGif(
    private val store: StickerStore,
    private val haptics: HapticFeedback,
    private val app: AppContainer,
    private val gifs: MutableState<List<SavedGif>>,
    private val owner: MutableState<String>,
    private val context: Context,
) : (SavedGif, String) -> Unit {
    override fun invoke(gif: SavedGif, keywords: String) {
        // The gifs and owner holders are passed as MutableState, not snapshot values, so tagGif
        // works on their state at call time.
        tagGif(store, haptics, app, gifs, owner, context, gif, keywords)
    }
}
