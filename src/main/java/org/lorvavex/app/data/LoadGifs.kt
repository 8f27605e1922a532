package org.lorvavex.app.data

/** Loads [owner]'s saved GIFs. */
suspend fun StickerStore.loadGifs(api: Api, owner: String): List<SavedGif> = pullGifs(api, owner)
