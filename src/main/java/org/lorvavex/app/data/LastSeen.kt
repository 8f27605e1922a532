/*
 * A sealed set of last-seen states, so a when over it can be exhaustive: two bare markers, three
 * holding a zoned moment and two holding a count.
 */
package org.lorvavex.app.data

import java.time.ZonedDateTime

sealed interface LastSeen {
    data object Unknown : LastSeen

    data object JustNow : LastSeen

    data class TodayAt(val moment: ZonedDateTime) : LastSeen

    data class YesterdayAt(val moment: ZonedDateTime) : LastSeen

    data class OnDate(val moment: ZonedDateTime) : LastSeen

    data class Minutes(val value: Long) : LastSeen

    data class Hours(val value: Long) : LastSeen
}
