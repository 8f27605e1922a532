package org.lorvavex.app.data

/** Loads [owner]'s installed sticker packs, passing [force] through to the store. */
suspend fun StickerStore.loadPacksOf(api: Api, owner: String, force: Boolean): MyStickerPacks? =
    loadPacks(api, owner, force)
