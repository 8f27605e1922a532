/*
 * Builds display strings for call lists in Compose. callStatusLine takes the first call's flags
 * from a group and picks a label through callStatusText. It then appends a plural call count for
 * groups above one, or a duration for a single non-missed call when asked. Times come from a
 * remembered HH:mm formatter that formatCallTime applies to epoch milliseconds.
 */
package org.lorvavex.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.lorvavex.app.R

/** Localized label for a call status. */
@Composable
fun callStatusText(status: CallStatus): String = stringResource(
    when (status) {
        CallStatus.NoAnswer -> R.string.call_status_no_answer
        CallStatus.Missed -> R.string.call_status_missed
        CallStatus.MissedMany -> R.string.call_status_missed_many
        CallStatus.Outgoing -> R.string.call_status_outgoing
        CallStatus.OutgoingMany -> R.string.call_status_outgoing_many
        CallStatus.Incoming -> R.string.call_status_incoming
        CallStatus.IncomingMany -> R.string.call_status_incoming_many
        CallStatus.OutgoingVideo -> R.string.call_status_outgoing_video
        CallStatus.OutgoingVideoMany -> R.string.call_status_outgoing_video_many
        CallStatus.IncomingVideo -> R.string.call_status_incoming_video
        CallStatus.IncomingVideoMany -> R.string.call_status_incoming_video_many
    },
)

// Duration unit words from resources, remembered until they change
@Composable
fun rememberDurationWords(): DurationWords {
    val hours = stringResource(R.string.duration_hours)
    val minutes = stringResource(R.string.duration_minutes)
    val seconds = stringResource(R.string.duration_seconds)
    // Keying on all three strings rebuilds DurationWords only when one of them changes, so
    // recompositions reuse the same instance.
    return remember(hours, minutes, seconds) { DurationWords(hours, minutes, seconds) }
}

/** Status line: status plus call count for a group, or plus duration for a single answered call. */
@Composable
fun callStatusLine(group: CallGroup, withDuration: Boolean): String {
    val first = group.first
    // A count of 1 is a single call; 2 or more counts as a group.
    val multiple = group.count > 1
    val status = callStatus(
        first.isMissed,
        first.outgoing,
        first.isVideo,
        multiple,
    )
    var text = callStatusText(status)
    val durationWords = rememberDurationWords()
    // The count is both the plural selector and the format argument; for example, 3 picks the
    // matching plural form and fills in 3.
    val countText = pluralStringResource(R.plurals.calls_count, group.count, group.count)
    if (multiple) {
        text = "$text · $countText"
    } else if (withDuration && !first.isMissed) {
        // When durationText returns null, the line stays as the bare status.
        durationText(first.duration, durationWords)?.let { text = "$text · $it" }
    }
    return text
}

/** Absolute «HH:mm» formatter in the system time zone. */
@Composable
fun rememberCallTimeFormatter(): DateTimeFormatter = remember {
    // Locale.ROOT keeps the output fixed across locales, and the zone is read once, at first
    // composition.
    DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault())
}

fun formatCallTime(millis: Long, formatter: DateTimeFormatter): String =
    formatter.format(Instant.ofEpochMilli(millis))
