package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Sticker

/** Binds [sticker] into a no-argument click callback that hands it to [onPick]. */
@Suppress("FunctionName")
private fun StickerHintPick(
    onPick: (Sticker) -> Unit,
    sticker: Sticker,
): () -> Unit = { onPick(sticker) }
