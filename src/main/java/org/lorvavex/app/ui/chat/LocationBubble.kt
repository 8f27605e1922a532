/*
 * Draws one location message as a tappable column: a title row, an address or coordinate line and,
 * for the sender's own running live share, a stop button. Liveness comes from the message's own
 * timestamps, compared with the device clock each time the bubble composes.
 */
package org.lorvavex.app.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.MessageLocation
import java.time.Instant
import java.util.Locale

/**
 * A shared location: its title or coordinates, opened in a maps app on tap. A live location
 * still running says so, and its sender can stop it.
 */
@Composable
fun LocationBubble(location: MessageLocation, mine: Boolean, touch: BubbleTouch, onStop: () -> Unit) {
    val context = LocalContext.current
    val bc = bubbleColors()
    val text = if (mine) bc.outgoingText else bc.incomingText
    // Live only while not stopped and while liveUntil parses as an ISO-8601 instant still ahead of
    // now. A missing or unparsable liveUntil counts as not live instead of throwing.
    val live = location.stoppedAt == null && location.liveUntil != null &&
        runCatching { Instant.parse(location.liveUntil).isAfter(Instant.now()) }.getOrDefault(false)
    // Locale.US keeps a dot as the decimal separator whatever the device locale. Five places are
    // kept, so 48.8566 and 2.3522 read as "48.85660, 2.35220".
    val coordinates = String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
    Column(
        Modifier.bubbleClickable(touch) {
            // A geo: URI that carries the point twice, in the path and again as the q query.
            val uri = Uri.parse("geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}")
            // NEW_TASK lets the start work from a non-activity context. runCatching swallows the
            // error when no app takes the intent, and the tap then does nothing.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }.testTag("chat.location"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Place, null, Modifier.size(18.dp), tint = bc.accent)
            Text(
                location.title ?: stringResource(if (live) R.string.location_live else R.string.chat_location),
                color = text,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        Text(location.address ?: coordinates, color = bc.meta, style = TextStyle(fontSize = 13.sp))
        // Only the sender of a share that is still live gets the stop control. What stopping does
        // is left to onStop.
        if (live && mine) {
            TextButton(onClick = onStop, modifier = Modifier.testTag("chat.location.stop")) {
                Text(stringResource(R.string.location_stop), color = bc.link)
            }
        }
    }
}
