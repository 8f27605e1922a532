package org.lorvavex.app.calls

/** Freshness and validity rules for stored ICE / TURN credentials. */
object IceRules {
    /** Freshness window used when no username carries an expiry. */
    const val FALLBACK_MS = 60 * 60 * 1000L

    const val WARM_AHEAD_MS = 90_000L

    /** Subtracted from the earliest username expiry to get [freshUntil]. */
    const val MARGIN_MS = 2 * 60 * 60 * 1000L

    /** Upper bound on how far ahead of now [freshUntil] may lie. */
    const val PASSWORD_TTL_MS = 24 * 60 * 60 * 1000L

    /** Subtracted from the earliest username expiry to get [validUntil]. */
    const val VALID_MARGIN_MS = 60 * 60 * 1000L

    /**
     * Matches both turn: and turns: in any case; stun: URLs are not TURN.
     */
    fun isTurn(url: String) = url.startsWith("turn:", ignoreCase = true) ||
        url.startsWith("turns:", ignoreCase = true)

    /** What a caller must do about the relay set when a call starts. */
    enum class Use {
        /** Still fresh — reuse it. */
        Fresh,
        /** No longer fresh but still valid — use it. */
        Stale,
        /** Missing or no longer valid — fetch. */
        Fetch,
    }

    /** Decides how to treat the stored relay set at [now]; missing times mean [Use.Fetch]. */
    fun forCall(freshUntil: Long?, validUntil: Long?, now: Long) = when {
        // If either time is unknown, the set is fetched again.
        freshUntil == null || validUntil == null -> Use.Fetch
        fresh(freshUntil, now) -> Use.Fresh
        // This runs only after the fresh check, so Stale covers freshUntil up to validUntil.
        now < validUntil -> Use.Stale
        else -> Use.Fetch
    }

    /**
     * Until when credentials with these [usernames] count as fresh: the earliest
     * expiry less [MARGIN_MS], never before [now] and at most [PASSWORD_TTL_MS]
     * ahead; [FALLBACK_MS] ahead if no expiry parses.
     */
    fun freshUntil(usernames: List<String>, now: Long): Long {
        val floor = expiry(usernames) ?: return now + FALLBACK_MS
        // Expiry is in seconds, so convert to ms first: 10_000 s gives 10_000_000 ms, less
        // 7_200_000 ms, so 2_800_000.
        val until = floor * 1000L - MARGIN_MS
        // Once the margin has passed, fresh() is already false at now.
        if (until <= now) return now
        return minOf(until, now + PASSWORD_TTL_MS)
    }

    /**
     * Until when a set with TURN may still be used: the earliest expiry less
     * [VALID_MARGIN_MS], at most 23 h ahead and never before [freshUntil].
     * A set without TURN never runs out.
     */
    fun validUntil(usernames: List<String>, hasTurn: Boolean, freshUntil: Long, now: Long): Long {
        if (!hasTurn) return Long.MAX_VALUE

        // With no parsable expiry, the set stays usable only while it is fresh.
        val floor = expiry(usernames) ?: return freshUntil

        // Clamping to at least freshUntil keeps the set usable for the whole fresh window, so
        // forCall never returns Fetch while it is still fresh.
        return maxOf(freshUntil, minOf(floor * 1000L - VALID_MARGIN_MS, now + 23 * 60 * 60 * 1000L))
    }

    /** The earliest positive expiry (in seconds) before the ':' of the usernames, or null if none parses. */
    private fun expiry(usernames: List<String>) =
        usernames.asSequence()
            .mapNotNull { it.substringBefore(':').toLongOrNull() }
            .filter { it > 0 }
            .minOrNull()

    /** Whether [now] plus [aheadMs] is still before [freshUntil]. */
    fun fresh(freshUntil: Long, now: Long, aheadMs: Long = 0L) = now + aheadMs < freshUntil
}
