package org.lorvavex.app.data

/** Loads [owner]'s recently used stickers. */
suspend fun StickerStore.loadRecent(api: Api, owner: String): List<Sticker> = pullRecent(api, owner)
