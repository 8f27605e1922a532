package org.lorvavex.app.data

import java.util.concurrent.CancellationException

/** Reports a sticker as used, ignoring failures. */
suspend fun rememberSticker(api: Api, sticker: Sticker) {
    try {
        api.useSticker(sticker.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
    }
}
