package org.lorvavex.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.shownMediaType
import org.json.JSONObject

// Time shown on each bubble.
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Blank or unparseable content yields a plain, answered voice call of zero seconds; a negative
 * duration is clamped to 0.
 */
private fun callInfo(message: Message): CallInfo {
    val payload = message.content?.takeUnless { it.isBlank() }?.let {
        // JSONObject throws on malformed text, so any parse failure becomes a null payload.
        runCatching { JSONObject(it) }.getOrNull()
    }
    return CallInfo(
        video = payload?.optString("kind") == "video",
        missed = payload?.optString("outcome") == "missed",
        durationSec = (payload?.optInt("duration", 0) ?: 0).coerceAtLeast(0)
    )
}

@Composable
private fun callTitle(message: Message, mine: Boolean): String {
    val info = callInfo(message)
    return stringResource(
        when {
            // Missed is checked before video, so a missed video call gets the missed or no-answer
            // title.
            info.missed && mine -> R.string.chat_call_no_answer
            info.missed -> R.string.chat_call_missed
            info.video && mine -> R.string.chat_call_outgoing_video
            info.video -> R.string.chat_call_incoming_video
            mine -> R.string.chat_call_outgoing
            else -> R.string.chat_call_incoming
        }
    )
}

// Short text that stands for a message, chosen by its type.
@Composable
fun messageSummary(message: Message, myId: String?): String {
    val caption = message.content?.takeIf { it.isNotBlank() }
    // A call counts as mine only when myId is known and equals the sender; a null myId makes every
    // call incoming.
    return when (message.type) {
        "sticker" -> stringResource(R.string.chat_sticker)
        "call" -> callTitle(message, myId != null && message.senderId == myId)
        "poll" -> caption?.let { stringResource(R.string.chat_poll_named, it) }
            ?: stringResource(R.string.chat_poll)
        "checklist" -> message.checklist?.title?.takeUnless { it.isBlank() }
            ?.let { stringResource(R.string.chat_checklist_named, it) }
            ?: stringResource(R.string.chat_checklist)
        "location" -> message.location?.title?.takeUnless { it.isBlank() }
            ?: stringResource(R.string.chat_location)
        else -> caption ?: when (message.media.firstOrNull()?.let { it.type.shownMediaType(it.url) }) {
            "image", "gif" -> stringResource(R.string.chat_photo)
            "video" -> stringResource(R.string.chat_video)
            "voice" -> stringResource(R.string.chat_voice_message)
            "video_note" -> stringResource(R.string.chat_video_note)
            // A null type, as when there is no media, gets the generic message label.
            null -> stringResource(R.string.chat_message)
            else -> message.media.first().filename ?: stringResource(R.string.chat_file)
        }
    }
}

// While selecting, a tap goes to the selection handler instead of onClick.
fun Modifier.bubbleClickable(touch: BubbleTouch, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    if (!enabled) this else combinedClickable(
        onLongClick = touch.onLongPress,
        onClick = { if (touch.selecting) touch.onTap() else onClick() }
    )

/**
 * Shown in the device zone, so 12:05Z reads "14:05" at UTC+2; an unparseable string gives "".
 */
fun messageTime(iso: String): String =
    runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).format(timeOnly) }
        .getOrDefault("")
