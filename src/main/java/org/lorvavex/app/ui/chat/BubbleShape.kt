package org.lorvavex.app.ui.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.Feed
import org.lorvavex.app.data.Message
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.ClosedFloatingPointRange

// A gap this long between two messages from the same person starts a new series.
// Smaller gaps are treated as one burst.
const val SERIES_GAP_SECONDS = 5L * 60L

// The selectable bubble corner radii.
val bubbleRadiusChoices: List<Dp> = listOf(4.dp, 9.dp, 13.dp, 18.dp, 23.dp)

// The range the chat text size may be set within.
val chatTextSizes: ClosedFloatingPointRange<Float> = 13f..22f

val baseBubbleRadius: Dp = 18.dp

val baseChatTextSize: Float = 16f

val BUBBLE_GUTTER: Dp = 48.dp

private val ROW_PADDING: Dp = 12.dp

private val ROW_SPACING: Dp = 8.dp

private val SELECT_MARK: Dp = 21.dp

val BUBBLE_MAX_WIDTH: Dp = 480.dp

val FEED_MAX_WIDTH: Dp = 720.dp

// The chat's text size as currently set in `ChatLook`.
val defaultChatTextSize: Float
    get() = ChatLook.textSize

// Our own messages sit at the end of the row, everyone else's at the start.
fun bubbleRowAlignment(mine: Boolean): Alignment.Horizontal =
    if (mine) Alignment.End else Alignment.Start

// The widest a bubble may grow on a screen of [screenWidth], accounting for the row's
// padding, the avatar gutter, the selection tick and a little air between them.
fun bubbleMaxWidth(screenWidth: Dp, selecting: Boolean = false): Dp {
    // Example, 400dp screen, not selecting: chrome = 24 + 48 + 8 = 80, so the limits are 320, 312
    // and 480, and the result is 312dp.
    val chrome = ROW_PADDING * 2 + BUBBLE_GUTTER + ROW_SPACING + if (selecting) SELECT_MARK + ROW_SPACING else 0.dp
    // The 120dp floor wins even on screens too narrow to fit it.
    return minOf(screenWidth - chrome, screenWidth * 0.78f, BUBBLE_MAX_WIDTH).coerceAtLeast(120.dp)
}

// The bubble corner radius as currently set in `ChatLook`.
val defaultBubbleRadius: Dp
    get() = ChatLook.bubbleRadius

// The rounding of a bubble. The first message of a series gets one corner worn
// down to a small tail, on the side it speaks from; every other corner stays at
// the bubble radius.
fun bubbleShape(big: Dp, startsGroup: Boolean, mine: Boolean): Shape {
    // `big` is personal; the tail is capped so it stays small on every setting.
    val tail = if (startsGroup) minOf(6.dp, big) else big
    // The tail sits on the top corner on the sender's side: topEnd for our own messages, topStart
    // for others.
    return RoundedCornerShape(
        topStart = if (mine) big else tail,
        topEnd = if (mine) tail else big,
        bottomEnd = big,
        bottomStart = big,
    )
}

// Whether `message` opens a series rather than continuing one: no message before it,
// a new sender, a notice before it, a new day or a long enough gap.
fun startsSeries(previous: Message?, message: Message, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    if (previous == null) return true
    if (previous.senderId != message.senderId) return true
    // A notice is never "the same voice".
    if (previous.botNotice != null) return true
    val before = Feed.instant(previous.createdAt)
    val now = Feed.instant(message.createdAt)
    // An unparseable timestamp cannot prove continuity, so it starts a series.
    if (before == null || now == null) return true
    if (dayOf(before, zone) != dayOf(now, zone)) return true
    // The test is strictly greater, so a gap of exactly 300 seconds still continues the series.
    return now.epochSecond - before.epochSecond > SERIES_GAP_SECONDS
}

// Whether a day divider belongs above `message`.
fun startsDay(previous: Message?, message: Message, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    // If this message's time is unreadable, only the first message gets a divider.
    val now = Feed.instant(message.createdAt) ?: return previous == null
    // A missing previous message or an unreadable previous time always gets a divider.
    val before = previous?.let { Feed.instant(it.createdAt) } ?: return true
    return dayOf(before, zone) != dayOf(now, zone)
}

/**
 * Days are calendar dates in `zone`, so the same two instants can fall on one day or two depending
 * on the zone.
 */
private fun dayOf(instant: Instant, zone: ZoneId): LocalDate = instant.atZone(zone).toLocalDate()
