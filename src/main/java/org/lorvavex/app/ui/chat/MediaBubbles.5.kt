package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.FalconApp
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem

/**
 * Facts about the video behind [item]: the known ones at once, else loaded with the user's token.
 * Null when the item has no http(s) URL.
 */
@Composable
fun rememberVideoFacts(item: MediaItem): VideoFacts? {
    val context = LocalContext.current
    val url = item.url
    val absolute = remember(url) { MediaAccess.url(item.url)?.takeIf { it.startsWith("http://") || it.startsWith("https://") } }
        ?: return null
    // Seeded from the known entries and keyed on the resolved URL, so a new URL resets the state
    // instead of keeping the old video's facts.
    val facts = remember(absolute) { mutableStateOf(RemoteVideoPosters.known(absolute)) }
    LaunchedEffect(absolute) {
        // A cached entry needs no request, so the effect stops here and the first frame already
        // shows it.
        if (facts.value != null) return@LaunchedEffect
        val app = context.applicationContext as? FalconApp ?: return@LaunchedEffect
        // Without the app container or a token, or if the token lookup throws, nothing loads and
        // the facts stay null.
        val token = runCatching { app.container.tokens.current() }.getOrNull() ?: return@LaunchedEffect
        facts.value = RemoteVideoPosters.load(context, absolute, mapOf("Authorization" to "Bearer $token"))
    }
    return facts.value
}

/**
 * A bubble's timestamp plus delivery mark, on a dim rounded pill.
 */
@Composable
private fun MediaStamp(stamp: BubbleStamp, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stamp.time,
            color = Color.White,
            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
        // Delivery marks appear only on the user's own messages.
        if (stamp.mine) {
            // Pending is checked before read, so an unsent message shows the clock even if it is
            // marked read.
            val mark = when {
                stamp.pending -> Icons.Filled.Schedule
                stamp.read -> Icons.Filled.CheckCircle
                else -> Icons.Filled.Check
            }
            Icon(mark, null, Modifier.size(10.dp), tint = Color.White)
        }
    }
}
