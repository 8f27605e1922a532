package org.lorvavex.app.data

/** Loads [owner]'s saved stickers. */
suspend fun StickerStore.loadFavorites(api: Api, owner: String): List<Sticker> = pullFavorites(api, owner)
