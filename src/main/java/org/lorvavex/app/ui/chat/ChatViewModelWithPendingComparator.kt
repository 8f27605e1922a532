package org.lorvavex.app.ui.chat

import java.time.Instant

import org.lorvavex.app.data.Feed
import org.lorvavex.app.data.Message

/** Chronological order; messages without a parsed instant sink to the end. */
private fun compareValues(a: Message, b: Message): Int {
    val ia = Feed.instant(a.createdAt)
    val ib = Feed.instant(b.createdAt)
    // Unparsed timestamps become Instant.MAX so they sort after every real one; two unparsed
    // messages compare equal.
    return compareValues(ia ?: Instant.MAX, ib ?: Instant.MAX)
}
