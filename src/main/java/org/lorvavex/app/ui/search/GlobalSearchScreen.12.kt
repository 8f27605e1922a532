package org.lorvavex.app.ui.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.SearchMediaCell
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.chat.formatDuration
import org.lorvavex.app.ui.chat.rememberInlinePreview
import org.lorvavex.app.ui.chat.rememberMotionModel

@Composable
private fun MediaCellView(cell: SearchMediaCell, modifier: Modifier, onClick: () -> Unit) {
    val fc = Falcon.colors
    val item = cell.item
    val isVideo = item.type == "video"
    // A GIF is recognised by its type or by a ".gif" URL ending in any letter case, so an item
    // with another type still gets the GIF label.
    val isGif = item.type == "gif" || item.url.endsWith(".gif", ignoreCase = true)
    // The tile is square. Clipping comes before background and clickable, so both the fill and the
    // touch ripple keep the rounded corners.
    Box(
        modifier = modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp))
            .background(fc.surfaceTertiary).clickable(onClick = onClick)
            .testTag("gsearch.media.${cell.messageId}.${cell.index}"),
        contentAlignment = Alignment.Center,
    ) {
        // A blurred inline preview of the thumbnail; null draws nothing and the
        // still below is drawn on top of it when present.
        rememberInlinePreview(item.thumbnail)?.let { preview ->
            Image(
                preview,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().blur(6.dp),
            )
        }
        // The item's still, if it has one, loaded through the media host.
        val still = SearchScopes.mediaStill(item)
        // With no still, the tile shows only the blurred preview, or just the tertiary background
        // when there is no preview either.
        when {
            still != null -> {
                val model = rememberMotionModel(MediaAccess.url(still), false)
                AsyncImage(
                    model = model,
                    contentDescription = stringResource(if (isVideo) R.string.chat_video else R.string.chat_photo),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
        // Video badge: a small play glyph and, when known, the duration.
        if (isVideo) {
            // The first padding sets the badge in from the tile edge. The padding after the
            // background pads inside the dark pill.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph has no description; the still's "video" description already names the
                // item.
                Icon(
                    Icons.Filled.PlayArrow, contentDescription = null,
                    tint = Color.White, modifier = Modifier.size(12.dp),
                )
                // Without a duration, the badge shows only the play glyph.
                item.duration?.let { sec ->
                    Text(
                        formatDuration(sec), color = Color.White,
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }
        if (isGif) {
            // This label sits in the same bottom-start corner as the video badge.
            Text(
                stringResource(R.string.gsearch_gif),
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
