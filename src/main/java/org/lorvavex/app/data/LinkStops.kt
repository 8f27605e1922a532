package org.lorvavex.app.data

import java.time.Duration
import java.time.Instant

/**
 * Stops for the expiry and member-limit tracks. A `null` stop means no expiry
 * or no limit.
 */
object LinkStops {
    // Hours.
    val EXPIRE_HOURS: List<Int?> = listOf(1, 24, 168, null)

    val LIMITS: List<Int?> = listOf(1, 10, 100, null)

    /**
     * Must stay the index of the null entry in both lists.
     */
    const val LAST = 3  // = "never" on both tracks

    /**
     * Stops are clamped first, so -1 reads as stop 0 and 9 as no expiry.
     */
    fun expireFor(stop: Int, now: Instant): Instant? =
        EXPIRE_HOURS.getOrNull(stop.coerceIn(0, LAST))?.let { now.plus(Duration.ofHours(it.toLong())) }

    fun limitFor(stop: Int): Int? = LIMITS.getOrNull(stop.coerceIn(0, LAST))

    /** The stop whose expiry is closest to [at], or [LAST] when there is none. */
    fun nearestExpireStop(at: Instant?, now: Instant): Int {
        if (at == null) return LAST
        // 90 minutes left gives 1.5 hours, so the nearest is stop 0; a past expiry also lands on
        // 0.
        val h = Duration.between(now, at).toMinutes() / 60.0
        return EXPIRE_HOURS.indices.filter { EXPIRE_HOURS[it] != null }
            .minByOrNull { kotlin.math.abs(EXPIRE_HOURS[it]!!.toDouble() - h) } ?: LAST
    }

    /** The stop whose limit is closest to [limit], or [LAST] when there is none. */
    fun nearestLimitStop(limit: Int?): Int {
        if (limit == null) return LAST
        // Ties keep the lower stop: 55 is 45 from both 10 and 100, giving stop 1.
        return LIMITS.indices.filter { LIMITS[it] != null }
            .minByOrNull { kotlin.math.abs(LIMITS[it]!! - limit) } ?: LAST
    }
}
