package org.lorvavex.app.data

import java.time.Instant

/**
 * Merging logic for the messages feed. Pure functions, no Android/IO dependencies, so the
 * merge rules can be unit-tested in isolation.
 */
object Feed {

    /**
     * Merges a freshly fetched [fresh] list with the current in-memory [current] list.
     *
     * A fetch is treated as authoritative: when no item of [current] needs to be kept beyond
     * what [fresh] already contains, [fresh] is returned as-is.
     *
     * Items of [current] missing from [fresh] are kept if their id is in [arrived], regardless
     * of their timestamps. When [keepOlder] is true, any other [current] item whose timestamp
     * is before that of the first item in [fresh] is kept as well. Kept items and [fresh] are
     * then sorted by timestamp (unparseable ones first), then by id, with duplicate ids removed.
     */
    fun merge(
        current: List<Message>,
        fresh: List<Message>,
        keepOlder: Boolean,
        arrived: Set<String> = emptySet(),
    ): List<Message> {
        val freshIds = fresh.mapTo(HashSet()) { it.id }
        // A null boundary (empty or unparseable first item) disables keeping older items.
        val boundary = fresh.firstOrNull()?.let { instant(it.createdAt) }

        val preservedFromCurrent = current.filter { item ->
            when {
                // Already present in `fresh`; the fresh copy wins.
                item.id in freshIds -> false
                // Arrived ids are kept even when [keepOlder] is false or [boundary] is null.
                item.id in arrived -> true
                // Without older paging (or a usable boundary), anything missing from `fresh` is dropped.
                !keepOlder || boundary == null -> false
                else -> instant(item.createdAt)?.isBefore(boundary) == true
            }
        }
        // Returning early skips sorting and de-duplication, so this path keeps the order of
        // [fresh] and any duplicate ids inside it.
        if (preservedFromCurrent.isEmpty()) return fresh

        return (preservedFromCurrent + fresh)
            .sortedWith(compareBy({ instant(it.createdAt) ?: Instant.MIN }, { it.id }))
            .distinctBy { it.id }
    }

    /**
     * Returns [current] as-is when [verified]; otherwise adds the [snapshot] messages that are
     * missing from [current], sorted by timestamp, then by id.
     */
    fun underSnapshot(
        current: List<Message>,
        snapshot: List<Message>,
        verified: Boolean,
    ): List<Message> {
        if (verified) return current
        // With nothing in [current], [snapshot] is returned unsorted.
        if (current.isEmpty()) return snapshot

        val currentIds = current.mapTo(HashSet()) { it.id }
        val missingFromSnapshot = snapshot.filterNot { it.id in currentIds }

        return (missingFromSnapshot + current)
            .sortedWith(compareBy({ instant(it.createdAt) ?: Instant.MIN }, { it.id }))
            .distinctBy { it.id }
    }

    /**
     * Any parse failure yields null, which the sorts above place first via Instant.MIN.
     */
    fun instant(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()
}
