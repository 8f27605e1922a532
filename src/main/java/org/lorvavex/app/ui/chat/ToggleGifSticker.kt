/*
 * Toggles a GIF in an owner's stickers and reports the outcome through a shared note.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.ui.common.explain

// Saves the GIF when it is not yet among the owner's stickers, removes it otherwise.
internal suspend fun toggleSticker(
    stickers: StickerStore,
    owner: String,
    app: AppContainer,
    url: String,
    context: Context,
    note: MutableState<String?>,
) {
    // Matched by URL, and the first match wins.
    val existing = stickers.gifs(owner).firstOrNull { it.url == url }
    val failure = if (existing == null) {
        stickers.saveGif(app.api, owner, url)
    } else {
        // Captured before dropping, so the removal call gets the prior list.
        val before = stickers.gifs(owner)
        stickers.dropGif(owner, existing)
        stickers.sendGifRemoval(app.api, owner, existing, before)
    }
    // A non-null failure becomes an explanation with a connection fallback; otherwise the saved or
    // removed text shows.
    note.value =
        failure?.explain(context, R.string.common_failed_check_connection)
            ?: context.getString(
                if (existing == null) R.string.stickers_gif_saved else R.string.stickers_gif_removed
            )
}
