package org.lorvavex.app.data

import java.util.concurrent.CancellationException

/** Loads the trending GIF list, falling back to the last successful fetch and then to empty. */
suspend fun StickerStore.loadTrending(api: Api): List<SavedGif> {
    val loaded = try {
        api.trendingGifs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
    return if (loaded != null) {
        // The memo is replaced only by a successful fetch, so failures never clear it.
        StickerStore.trendingMemo = loaded
        loaded
    } else {
        StickerStore.trendingMemo.orEmpty()
    }
}
