package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Sticker

/** `items`-bound key lookup of `:sticker:` hints. */
@Suppress("FunctionName")
private fun StickerHintsKeyLookup(key: (Sticker) -> Any, items: List<Sticker>): (Int) -> Any =
    { key(items[it]) }
