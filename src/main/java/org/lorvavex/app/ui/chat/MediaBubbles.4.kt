package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem

@Composable
private fun ChatVideoBadge(scope: BoxScope, item: MediaItem) {
    // No alignment is given here, so the circle sits wherever the parent Box's contentAlignment
    // puts it.
    PlayCircle(size = 46.dp, icon = 17.dp, ring = true)
    item.duration?.let { d ->
        Text(
            formatDuration(d),
            modifier = with(scope) {
                // Modifier.align exists only inside BoxScope, so the caller's scope is passed in;
                // this must be called from a Box's content.
                Modifier.align(Alignment.TopStart).padding(8.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            },
            color = Color.White,
            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
        )
    }
}

@Composable
private fun PlayCircle(size: Dp, icon: Dp, ring: Boolean = false) {
    val base = Modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
    // The border comes after the fill, so the ring draws on top of it.
    val mod = if (ring) base.border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape) else base
    Box(mod, contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.PlayArrow, null,
            modifier = Modifier.size(icon).offset(x = 1.dp),
            tint = Color.White)
    }
}

@Composable
private fun ChannelVideoPill(item: MediaItem, small: Boolean, modifier: Modifier) {
    val containerH = if (small) 18.dp else 22.dp
    // The first padding sits outside the background as a margin; the last one pads inside the
    // pill. A corner radius of half the height rounds the ends fully, e.g. 18dp gives 9dp.
    Row(
        modifier
            .padding(if (small) 6.dp else 8.dp)
            .height(containerH)
            .clip(RoundedCornerShape(containerH / 2))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = if (small) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (small) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(11.dp), tint = Color.White)
        }
        // A NaN, infinite, zero or negative duration drops the label, leaving only the icon.
        val dur = item.duration?.takeIf { it.isFinite() && it > 0 }
        if (dur != null) {
            Text(
                formatDuration(dur),
                color = Color.White,
                style = TextStyle(
                    fontSize = if (small) 11.sp else 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        // Only the large pill carries the muted icon.
        if (!small) {
            Icon(
                Icons.AutoMirrored.Filled.VolumeOff, stringResource(R.string.channel_video_muted),
                modifier = Modifier.size(13.dp), tint = Color.White,
            )
        }
    }
}
