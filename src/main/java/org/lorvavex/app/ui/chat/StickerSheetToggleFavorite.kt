/*
 * Wraps the dependencies for toggling a sticker's favorite status in a (Sticker) -> Unit function
 * object; each call forwards the sticker to toggleFavorite.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Sticker
import org.lorvavex.app.data.StickerStore

internal class StickerSheetToggleFavorite(
    private val store: StickerStore,
    private val haptics: HapticFeedback,
    private val app: AppContainer,
    private val favorites: MutableState<List<Sticker>>,
    private val owner: MutableState<String>,
    private val context: Context,
) : (Sticker) -> Unit {
    override fun invoke(sticker: Sticker) {
        // The favorites and owner holders are passed as MutableState, not snapshot values, so
        // toggleFavorite sees their state at call time.
        toggleFavorite(store, haptics, app, favorites, owner, context, sticker)
    }
}
