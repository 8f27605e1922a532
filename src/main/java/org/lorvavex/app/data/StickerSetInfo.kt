/*
 * Models a serializable sticker pack with its stickers, optional owner and cover, and derives
 * which sticker serves as its cover.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id, title and slug lack defaults, so decoding requires just those three fields.
 */
@Serializable
data class StickerSetInfo(
    val id: String,
    val title: String,
    val slug: String,
    val ownerId: String? = null,
    val isPublic: Boolean = false,
    val stickers: List<Sticker> = emptyList(),
    val installed: Boolean? = null,
    val coverStickerId: String? = null,
    val cover: Sticker? = null,
    val owner: PackOwner? = null
) {
    /** Explicit `cover`, else the sticker matching `coverStickerId`, else the first sticker. */
    val coverSticker: Sticker? get() = cover
        ?: coverStickerId?.let { cid -> stickers.firstOrNull { it.id == cid } }
        ?: stickers.firstOrNull()
}
