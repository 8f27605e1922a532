package org.lorvavex.app.data

import java.util.concurrent.CancellationException

/** Runs [block], returning null instead of throwing; cancellation still propagates. */
private inline fun <T> quiet(block: () -> T): T? {
    return try {
        block()
    } catch (t: CancellationException) {
        // Rethrown so cancellation is never turned into null; a block returning null also yields
        // null.
        throw t
    } catch (t: Throwable) {
        null
    }
}

/** Returns the failure rather than throwing, or null when [block] succeeded. */
private inline fun failureOf(block: () -> Unit): Throwable? {
    return try {
        block()
        // Null here means success; a caught failure is returned as the value.
        null
    } catch (t: CancellationException) {
        throw t
    } catch (t: Throwable) {
        t
    }
}
