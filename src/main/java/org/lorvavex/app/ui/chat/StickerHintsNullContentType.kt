package org.lorvavex.app.ui.chat

/** `null` content-type of `:sticker:` hints. */
private val StickerHintsNullContentType: (Any?) -> Any? = { null }
