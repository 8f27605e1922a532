package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.ranges.coerceIn
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.Falcon

/**
 * Row of file icon, name and formatted size; the whole row handles touch and calls onOpen. mine
 * picks the outgoing or incoming colors.
 */
@Composable
fun FileBubble(item: MediaItem, mine: Boolean, touch: BubbleTouch, onOpen: () -> Unit) {
    val c = Falcon.colors
    val bc = bubbleColors()
    val text = if (mine) bc.outgoingText else bc.incomingText
    // Width is 60% of the screen width, clamped to 210–320dp: a 360dp screen gives 216dp, a 600dp
    // screen gives 360dp and is capped at 320dp, and a 300dp screen gives 180dp and is raised to
    // 210dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.6f).dp.coerceIn(210.dp, 320.dp)
    Row(
        modifier = Modifier.widthIn(max = maxWidth).bubbleClickable(touch, onClick = onOpen),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (mine) bc.outgoingText.copy(alpha = 0.18f) else c.surfaceHover),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Description, null, Modifier.size(18.dp),
                tint = if (mine) bc.outgoingText else c.accent)
        }
        Column {
            // A null filename falls back to the generic file label; one ellipsized line keeps long
            // names inside maxWidth.
            Text(
                item.filename ?: stringResource(R.string.chat_file),
                color = text,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                formatSize(LocalContext.current, item.size),
                modifier = Modifier.padding(top = 2.dp),
                color = if (mine) bc.outgoingText.copy(alpha = 0.7f) else bc.meta,
                style = TextStyle(fontSize = 12.sp),
            )
        }
    }
}

/**
 * Renders the thumbnail inline when it decodes, otherwise loads it through
 * [MediaAccess.url]; draws an empty box when the item has no thumbnail.
 */
@Composable
private fun Thumbnail(item: MediaItem, modifier: Modifier) {
    val painter = rememberInlinePreview(item.thumbnail)
    when {
        painter != null -> Image(painter, null, modifier = modifier, contentScale = ContentScale.Crop)
        // Reached only when a thumbnail exists but gave no inline painter.
        item.thumbnail != null -> AsyncImage(
            model = MediaAccess.url(item.thumbnail),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
        else -> Box(modifier = modifier)
    }
}
