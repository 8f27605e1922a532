package org.lorvavex.app.calls

import kotlinx.coroutines.delay

/**
 * Tears the leftovers down after [lingerMs].
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal suspend fun disposeAfter(lingerMs: Long, left: CallMedia.Leftovers) {
    // If the coroutine is cancelled during the delay, dispose is never reached.
    delay(lingerMs)
    left.dispose()
}
