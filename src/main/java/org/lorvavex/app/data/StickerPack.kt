package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A sticker pack with an optional owner, a visibility flag and a slug.
 */
@Serializable
data class StickerPack(
    val id: String,
    val title: String,
    val slug: String,
    val ownerId: String? = null,
    val isPublic: Boolean = false,
    val stickers: List<Sticker> = emptyList(),
)
