package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Feed
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** One row of a message feed: a day divider, the unread anchor, or a message bubble. */
sealed class FeedRow(val key: String) {
    class Day(val message: Message) : FeedRow("day:" + message.id)
    class Unread(val message: Message) : FeedRow("unread:" + message.id)
    class Bubble(val message: Message, val previous: Message?, val startsSeries: Boolean) : FeedRow(message.id)
}

/** The rows of [messages] (oldest first): a day divider before each new day, the unread anchor
 * before [unreadId], then the bubble. */
fun feedRows(messages: List<Message>, unreadId: String? = null): List<FeedRow> {
    val rows = ArrayList<FeedRow>(messages.size + 8)
    var previous: Message? = null
    for (message in messages) {
        if (startsDay(previous, message)) rows += FeedRow.Day(message)
        if (message.id == unreadId) rows += FeedRow.Unread(message)
        rows += FeedRow.Bubble(message, previous, startsSeries(previous, message))
        previous = message
    }
    return rows
}

/** The day divider's text for an ISO time: "Today", "Yesterday", "12 March" or "12 March 2024". */
@Composable
fun daySeparatorText(iso: String): String {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    val day = Feed.instant(iso)?.atZone(zone)?.toLocalDate() ?: return ""
    val today = LocalDate.now(zone)
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    return when {
        day == today -> context.getString(R.string.chat_today)
        day == today.minusDays(1) -> context.getString(R.string.chat_yesterday)
        day.year == today.year -> day.format(DateTimeFormatter.ofPattern("d MMMM", locale))
        else -> day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale))
    }
}

/** A centred date capsule between messages of different days. */
@Composable
fun DaySeparator(iso: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            daySeparatorText(iso),
            color = Falcon.colors.textSecondary,
            style = TextStyle(fontSize = 13.sp),
            modifier = Modifier
                .background(Falcon.colors.surface.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}
