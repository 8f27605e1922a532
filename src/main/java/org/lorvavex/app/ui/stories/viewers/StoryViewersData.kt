/*
 * Turns a story's ISO timestamp into a localized label for the viewers sheet. storyStampKind sorts
 * the moment into a calendar-day bucket, storyStamp renders that bucket with string resources, and
 * storyAge renders the buckets from lastSeenKind instead. Each takes now and zone as parameters,
 * so passing them fixes the reference point.
 */
package org.lorvavex.app.ui.stories.viewers

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.lorvavex.app.R
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.LastSeen
import org.lorvavex.app.data.lastSeenKind

/** Classifies a timestamp by calendar day relative to [now] in [zone]. */
fun storyStampKind(
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): StoryStamp {
    // A null or unparsable timestamp stops here as Unknown.
    val moment = Dates.parse(iso, zone) ?: return StoryStamp.Unknown
    val today = now.atZone(zone).toLocalDate()
    // This counts calendar dates, not 24-hour spans: 23:50 yesterday seen at 00:10 today gives 1.
    val days = ChronoUnit.DAYS.between(moment.toLocalDate(), today)
    return when {
        // Future stamps give negative days and are also labelled Today.
        days <= 0 -> StoryStamp.Today(moment)
        days == 1L -> StoryStamp.Yesterday(moment)
        // Two or more days back, the year decides: Dec 30 seen on Jan 1 gives 2 days in another
        // year, so it becomes Earlier.
        moment.year == today.year -> StoryStamp.ThisYear(moment)
        else -> StoryStamp.Earlier(moment)
    }
}

fun storyStamp(
    context: Context,
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // The locale only shapes the day-and-month patterns below.
    val locale = Dates.locale(context)
    return when (val s = storyStampKind(iso, now, zone)) {
        // Unknown renders as an empty string.
        StoryStamp.Unknown -> ""
        is StoryStamp.Today -> context.getString(R.string.storyview_time_today, Dates.time(s.moment))
        is StoryStamp.Yesterday ->
            context.getString(R.string.storyview_time_yesterday, Dates.time(s.moment))
        is StoryStamp.ThisYear -> context.getString(
            R.string.storyview_time_date,
            DateTimeFormatter.ofPattern("d MMM", locale).format(s.moment),
            Dates.time(s.moment),
        )

        is StoryStamp.Earlier -> context.getString(
            R.string.storyview_time_date,
            DateTimeFormatter.ofPattern("d MMM yyyy", locale).format(s.moment),
            Dates.time(s.moment),
        )
    }
}

/**
 * Unlike storyStamp, its dated case never shows a year.
 */
fun storyAge(
    context: Context,
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String = when (val k = lastSeenKind(iso, now, zone)) {
    LastSeen.Unknown -> ""
    LastSeen.JustNow -> context.getString(R.string.storyview_ago_now)
    is LastSeen.Minutes -> context.getString(R.string.storyview_ago_minutes, k.value.toInt())
    is LastSeen.Hours -> context.getString(R.string.storyview_ago_hours, k.value.toInt())
    is LastSeen.TodayAt ->
        context.getString(R.string.storyview_time_today, Dates.time(k.moment))
    is LastSeen.YesterdayAt ->
        context.getString(R.string.storyview_time_yesterday, Dates.time(k.moment))
    is LastSeen.OnDate -> context.getString(
        R.string.storyview_time_date,
        DateTimeFormatter.ofPattern("d MMM", Dates.locale(context)).format(k.moment),
        Dates.time(k.moment),
    )
}
