package org.lorvavex.app.data

import java.util.concurrent.CancellationException

/** Reports a GIF as used, ignoring failures. */
suspend fun rememberGif(api: Api, url: String) {
    try {
        api.markGifUsed(url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
    }
}
