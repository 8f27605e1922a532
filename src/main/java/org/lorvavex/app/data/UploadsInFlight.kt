/*
 * Counts uploads wrapped in track, so active reports whether any such upload is still running.
 */
package org.lorvavex.app.data

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide counter of file uploads in progress.
 */
object UploadsInFlight {
    private val count = AtomicInteger(0)
    val active: Boolean get() = count.get() > 0
    suspend fun <T> track(block: suspend () -> T): T {
        count.incrementAndGet()
        // The finally step decrements even when block throws or is cancelled, so the count cannot
        // stay raised.
        try { return block() } finally { count.decrementAndGet() }
    }
}
