package org.lorvavex.app.ui.calls

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.lorvavex.app.data.CallRecord
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.data.createdAtMillis
import org.lorvavex.app.data.info

/**
 * With no info, the item is neither missed nor video and has duration 0.
 */
fun CallRecord.toItem(meId: String): CallItem {
    val info = info()
    return CallItem(
        id = id,
        chatId = chatId,
        createdAt = createdAtMillis(),
        peer = peer,
        outgoing = senderId == meId,
        isMissed = info?.isMissed == true,
        isVideo = info?.isVideo == true,
        duration = info?.duration ?: 0,
    )
}

// Collapse neighbouring identical rows into one entry.
fun makeCallGroups(calls: List<CallItem>, zone: ZoneId): List<CallGroup> {
    // Whether two entries should be shown as one row: the same kind of call
    // with the same person on the same day.
    fun CallItem.sameRow(other: CallItem): Boolean {
        // Same-day is part of the test, so a group never spans two dates.
        return chatId == other.chatId &&
            peer?.id == other.peer?.id &&
            outgoing == other.outgoing &&
            isMissed == other.isMissed &&
            isVideo == other.isVideo &&
            callDate(createdAt, zone) == callDate(other.createdAt, zone)
    }

    val result = mutableListOf<CallGroup>()
    var current = mutableListOf<CallItem>()

    for (call in calls) {
        // Only the last entry of the run is compared, so only adjacent matching calls merge.
        if (current.isEmpty() || current.last().sameRow(call)) {
            current.add(call)
        } else {
            result.add(CallGroup(current.first().id, current))
            current = mutableListOf(call)
        }
    }

    // Flush the final run; empty input yields an empty list.
    if (current.isNotEmpty()) result.add(CallGroup(current.first().id, current))
    return result
}

// Split the list into days; a day break falls where the
// calendar date changes.
fun makeCallDays(groups: List<CallGroup>, zone: ZoneId): List<CallDay> {
    val result = mutableListOf<CallDay>()
    var currentDate: LocalDate? = null
    var currentGroups = mutableListOf<CallGroup>()

    for (group in groups) {
        // A group's date is its first call's date, valid because groups never cross dates.
        val date = callDate(group.first.createdAt, zone)
        // A new day starts on any date change, so unsorted input can repeat a date.
        if (date != currentDate) {
            // Null on the first group, so no empty day is added.
            currentDate?.let { result.add(CallDay(it, currentGroups)) }
            currentDate = date
            currentGroups = mutableListOf()
        }
        currentGroups.add(group)
    }

    currentDate?.let { result.add(CallDay(it, currentGroups)) }
    return result
}

fun callDate(millis: Long, zone: ZoneId): LocalDate {
    return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
}

/**
 * Order matters: missed checks come first, so a missed video call gets a missed status, and a
 * missed outgoing call is NoAnswer whatever many is.
 */
fun callStatus(missed: Boolean, outgoing: Boolean, video: Boolean, many: Boolean): CallStatus {
    return when {
        missed && outgoing -> CallStatus.NoAnswer
        missed && many -> CallStatus.MissedMany
        missed -> CallStatus.Missed
        video && outgoing && many -> CallStatus.OutgoingVideoMany
        video && outgoing -> CallStatus.OutgoingVideo
        video && many -> CallStatus.IncomingVideoMany
        video -> CallStatus.IncomingVideo
        outgoing && many -> CallStatus.OutgoingMany
        outgoing -> CallStatus.Outgoing
        many -> CallStatus.IncomingMany
        else -> CallStatus.Incoming
    }
}

// Turns seconds into readable call-duration text, or null for none:
// hours and minutes from an hour up, otherwise minutes and seconds;
// parts that are zero are left out.
fun durationText(seconds: Int, words: DurationWords): String? {
    if (seconds <= 0) return null

    val parts = mutableListOf<String>()
    // From an hour up, seconds are dropped: 3725 gives 1 hour 2 minutes, while 65 gives 1 minute 5
    // seconds.
    if (seconds >= 3600) {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        if (hours > 0) parts.add(words.hours.format(hours))
        if (minutes > 0) parts.add(words.minutes.format(minutes))
    } else {
        val minutes = seconds / 60
        val secs = seconds % 60
        if (minutes > 0) parts.add(words.minutes.format(minutes))
        if (secs > 0) parts.add(words.seconds.format(secs))
    }

    return parts.joinToString(" ").ifEmpty { null }
}

// Whether one call-history entry matches the search query:
// - a status text containing the query matches;
// - a peer found by phone number matches;
// - otherwise plain text matches the shown name, the account name, or
//   the username (a leading @ ignored).
fun matchesCallSearch(
    query: String,
    statuses: List<String>,
    peerId: String?,
    byPhone: Set<String>,
    shownName: String?,
    serverName: String?,
    username: String?,
): Boolean {
    val q = query.trim()
    // A blank query matches every entry.
    if (q.isEmpty()) return true

    // Checked before the peer, so entries without a peer can still match by status.
    if (statuses.any { it.contains(q, ignoreCase = true) }) return true

    if (peerId == null) return false
    if (peerId in byPhone) return true

    // A lone "@" leaves the tag empty, skipping the username check; names still compare against
    // the full query.
    val tag = q.removePrefix("@")
    return (shownName?.contains(q, ignoreCase = true) == true) ||
        (serverName?.contains(q, ignoreCase = true) == true) ||
        (tag.isNotEmpty() && username?.contains(tag, ignoreCase = true) == true)
}

// Missed incoming calls newer than the last visit, or (when there was
// none) those within the last 24 hours; outgoing calls never count.
fun missedCallsCount(calls: List<CallItem>, missedSeenAt: Long, nowMillis: Long): Int {
    // A non-positive missedSeenAt means no visit; the fallback is 86,400,000 ms back. Matching is
    // strictly newer.
    val cutoff = if (missedSeenAt > 0) missedSeenAt else nowMillis - 24L * 60 * 60 * 1000
    return calls.count { it.missedIncoming && it.createdAt > cutoff }
}

// Newest missed incoming call's time.
fun newestMissed(calls: List<CallItem>): Long? {
    // Null when no call is a missed incoming one.
    return calls.filter { it.missedIncoming }.maxOfOrNull { it.createdAt }
}

// Distinct peers from the call log, in list order, capped at the limit.
fun recentCallPeers(calls: List<CallItem>, limit: Int = 8): List<UserPresence> {
    // Keyed by peer id, so peers sharing an id, including a null id, appear once.
    val seen = HashSet<String?>()
    val peers = ArrayList<UserPresence>(limit)
    for (call in calls) {
        val peer = call.peer ?: continue
        if (seen.add(peer.id)) {
            peers.add(peer)
            if (peers.size == limit) break
        }
    }
    return peers
}

// True for a query that looks like a phone number being typed: only digits
// and number punctuation, with one to six digits.
fun looksLikePartialNumber(query: String): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return false
    if (!q.all { it.isDigit() || it in "+()- ." }) return false
    val digits = q.count { it.isDigit() }
    // "+1 (555)" has 4 digits and passes; seven digits fail.
    return digits in 1..6
}
