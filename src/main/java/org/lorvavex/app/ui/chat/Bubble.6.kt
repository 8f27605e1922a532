package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon

// This part of the file holds the call-line bubble: a tappable row with an icon
// in a tinted circle, the call title, and the duration and time. It uses these
// members declared elsewhere in the file:
//   private fun callInfo(message: Message): CallInfo
//   @Composable private fun callTitle(message: Message, mine: Boolean): String
//   fun messageTime(iso: String): String
@Composable
private fun CallLine(message: Message, mine: Boolean, onCallBack: (video: Boolean) -> Unit) {
    val c = Falcon.colors
    val b = bubbleColors()
    val info = callInfo(message)
    // Own messages take precedence, so outgoing bubbles never turn danger-coloured, even for a
    // missed call. Incoming missed calls use danger, and other incoming calls use the link colour.
    val accent = when {
        mine -> b.outgoingText
        info.missed -> c.danger
        else -> b.link
    }
    // Tapping calls back with the same video flag as the logged call.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = { onCallBack(info.video) })
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // The circle uses alpha 0.18 on own messages and 0.14 otherwise.
                        mine -> b.outgoingText.copy(alpha = 0.18f)
                        info.missed -> c.danger.copy(alpha = 0.14f)
                        else -> c.accent.copy(alpha = 0.14f)
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = when {
                    // Here the missed check comes before mine, unlike in the colour choices. An
                    // outgoing missed call therefore shows CallEnd, tinted with the outgoing text
                    // colour.
                    info.missed -> Icons.Filled.CallEnd
                    mine -> Icons.AutoMirrored.Filled.CallMade
                    else -> Icons.AutoMirrored.Filled.CallReceived
                },
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(13.dp),
            )
        }
        Column {
            Text(
                text = callTitle(message, mine),
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                color = when {
                    // The title follows the same precedence as the accent, but ordinary incoming
                    // calls use the plain incoming text colour instead of the link colour.
                    mine -> b.outgoingText
                    info.missed -> c.danger
                    else -> b.incomingText
                },
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Duration is shown as minutes:seconds with zero-padded seconds, so 125 becomes
                // "2:05". A zero or negative duration hides this text entirely.
                if (info.duration > 0) {
                    Text(
                        text = "%d:%02d".format(info.duration / 60, info.duration % 60),
                        style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        color = if (mine) b.outgoingText.copy(alpha = 0.75f) else b.meta,
                    )
                }
                // The message time is always shown, even when the duration is hidden.
                Text(
                    text = messageTime(message.createdAt),
                    style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                    color = if (mine) b.outgoingText.copy(alpha = 0.75f) else b.meta,
                )
            }
        }
    }
}
