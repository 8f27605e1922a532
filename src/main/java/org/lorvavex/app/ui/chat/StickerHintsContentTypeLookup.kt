package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Sticker

/** `items`-bound content-type lookup of `:sticker:` hints. */
@Suppress("FunctionName")
private fun StickerHintsContentTypeLookup(
    contentType: (Sticker) -> String?,
    items: List<Sticker>,
): (Int) -> String? = { contentType(items[it]) }
