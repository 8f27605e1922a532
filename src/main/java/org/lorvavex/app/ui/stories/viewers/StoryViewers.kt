package org.lorvavex.app.ui.stories.viewers

import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.StoryViewer

/**
 * The viewers sheet's interaction model: who counts as having reacted, the two
 * orderings, the filter, the search and how many viewers the server did not list.
 */
object StoryViewers {

    // ── Who counts ──────────────────────────────────────────────────────────

    /** The viewer's mark with blank treated as no mark; 'reacted' is precisely
     *  'has a non-blank mark'. */
    fun reactionOf(viewer: StoryViewer): String? {
        val mark = viewer.reaction?.trim()
        // Trimming first makes a whitespace-only mark count as no reaction, so sorting, filtering
        // and counting agree.
        return mark?.takeIf { it.isNotEmpty() }
    }

    // ── Shaping ─────────────────────────────────────────────────────────────

    /**
     * The server may name the same member more than once; of the rows naming
     * one member the first is kept.
     */
    fun dedup(list: List<StoryViewer>): List<StoryViewer> =
        list.distinctBy { it.userId }

    /**
     * [ViewersSort.Newest] orders by view time, latest first.
     *
     * [ViewersSort.Reactions] puts the members with reactions first, then orders
     * by reaction time and finally by view time, latest first. A missing or
     * unparsable timestamp sorts last.
     */
    fun sorted(list: List<StoryViewer>, sort: ViewersSort): List<StoryViewer> {
        val comparator: Comparator<StoryViewer> = when (sort) {
            ViewersSort.Newest -> compareByDescending<StoryViewer> { millis(it.viewedAt) }
            ViewersSort.Reactions -> compareByDescending<StoryViewer> {
                // Descending on a Boolean puts true first, so reactors lead.
                reactionOf(it) != null
            }
                .thenByDescending { millis(it.reactedAt) }
                .thenByDescending { millis(it.viewedAt) }
        }
        // sortedWith is stable, so viewers with equal keys keep their incoming order.
        return list.sortedWith(comparator)
    }

    /**
     * Keeps only reactors when [filter] asks for it, then matches the query,
     * with a leading '@' ignored, against the name from [nameOf] and the
     * username, case-insensitively.
     */
    fun filtered(
        list: List<StoryViewer>,
        filter: ViewersFilter,
        query: String,
        nameOf: (StoryViewer) -> String,
    ): List<StoryViewer> {
        val reactedOnly =
            if (filter == ViewersFilter.WithReactions) list.filter { reactionOf(it) != null }
            else list
        // "  @Ann " becomes "ann"; a query of only "@" leaves an empty needle and returns the list
        // unsearched.
        val needle = query.trim().removePrefix("@").lowercase()
        if (needle.isEmpty()) return reactedOnly
        return reactedOnly.filter {
            nameOf(it).lowercase().contains(needle) ||
                it.username.lowercase().contains(needle)
        }
    }

    /** How many viewers the server counted but did not list, never below zero. */
    fun hidden(viewCount: Int, listed: Int): Int = (viewCount - listed).coerceAtLeast(0)

    /** How many of a list carry a mark. */
    fun reactionsIn(list: List<StoryViewer>): Int = list.count { reactionOf(it) != null }

    /**
     * Long.MIN_VALUE for an unparsable timestamp is what sends it last under the descending
     * orders.
     */
    private fun millis(iso: String?): Long =
        Dates.parse(iso)?.toInstant()?.toEpochMilli() ?: Long.MIN_VALUE
}
