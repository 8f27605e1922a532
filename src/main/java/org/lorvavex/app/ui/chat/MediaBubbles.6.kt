package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem

/**
 * Preview of a **video note** (round video). Unlike a regular video it is a perfect
 * circle with a play icon over the thumbnail; a tap calls [onOpen].
 */
@Composable
fun VideoNotePreview(item: MediaItem, touch: BubbleTouch, onOpen: () -> Unit) {
    // The fixed 180dp size makes a square that CircleShape cuts to a perfect circle whatever the
    // thumbnail's proportions. Clip comes before bubbleClickable, so anything later modifiers draw
    // is cut to the circle too.
    Box(
        modifier = Modifier
            .size(180.dp)
            .clip(CircleShape)
            .bubbleClickable(touch, onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // The tap target is the whole circle.
        Thumbnail(item, Modifier.fillMaxSize().background(Color.Black))
        // Declared after Thumbnail, so the icon is drawn on top of it, centred by the Box.
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = stringResource(R.string.chat_watch),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}
