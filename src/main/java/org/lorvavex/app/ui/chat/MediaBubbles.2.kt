package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem

// Bubble frame for one or more attachments: a single tile sized by [MediaBox.fit], or album rows
// with a "+N" overlay on the last shown cell when there are more items than cells.
@Composable
private fun MediaGrid(
    items: List<MediaItem>,
    touch: BubbleTouch,
    stamp: BubbleStamp?,
    onOpen: (Int) -> Unit,
) {
    // The width limits come from the screen width, not from the parent's measured width.
    val availDp = LocalConfiguration.current.screenWidthDp.dp
    val maxWidth = MediaBox.maxWidth(availDp)
    val maxHeight = feedHeightDp()
    val density = LocalDensity.current.density
    val gap = 2.dp
    Box(contentAlignment = Alignment.TopStart) {
        if (items.size == 1) {
            val item = items.first()
            // A video without declared dimensions falls back to the facts read from the file.
            val facts = if (item.type == "video" && (item.width == null || item.height == null)) {
                rememberVideoFacts(item)
            } else null
            val isVideo = item.type == "video"
            val w = item.width ?: facts?.width
            val h = item.height ?: facts?.height
            // Only images are kept from scaling above their own size; videos may grow to fill the
            // box.
            val size = MediaBox.fit(
                w, h, availDp, maxHeight, density, noUpscale = !isVideo,
            )
            // Images crop by at most 2x; videos crop without limit.
            MediaTile(
                item = item, touch = touch, fill = false, cornerRadius = 14.dp,
                modifier = Modifier.size(size).testTag("chat.media.single"),
                onClick = remember(onOpen) { { onOpen(0) } },
                contentScale = CropUpTo(maxZoom = if (isVideo) Float.POSITIVE_INFINITY else 2f),
            )
        } else {
            val rowCounts = albumRows(items.size)
            val shown = rowCounts.sum()
            val overflow = items.size - shown
            val rowHeights = albumRowHeights(items.size, maxWidth,
                MediaBox.heightCap(MediaBox.maxHeight, maxHeight), gap)
            // Index of the first item in each row.
            val rowStart = rowCounts.runningFold(0) { acc, n -> acc + n }
            // Cells have no corner radius, so only the album's outer corners are rounded, by this
            // clip.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .testTag("chat.media.album"),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                rowCounts.forEachIndexed { row, count ->
                    val cellWidth = (maxWidth - gap * (count - 1)) / count
                    // Row heights are read by row index, so albumRowHeights must return at least
                    // as many entries as albumRows has rows.
                    val cellHeight = rowHeights[row].dp
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(count) { col ->
                            val index = rowStart[row] + col
                            // This Box stacks the overflow shade on top of the tile in the same
                            // cell.
                            Box {
                                MediaTile(
                                    item = items[index],
                                    touch = touch,
                                    fill = true,
                                    cornerRadius = 0.dp,
                                    modifier = Modifier.size(cellWidth, cellHeight),
                                    onClick = remember(onOpen, index) { { onOpen(index) } },
                                )
                                // The "+N" overlay goes only on the last cell that is shown. With
                                // 12 items and rows holding 10, overflow is 2 and the overlay sits
                                // on index 9.
                                if (index == shown - 1 && overflow > 0) {
                                    Box(
                                        modifier = Modifier
                                            .size(cellWidth, cellHeight)
                                            .background(Color.Black.copy(alpha = 0.5f)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = stringResource(R.string.chat_more_media, overflow),
                                            style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                                            color = Color.White,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The stamp is drawn last so it sits above either layout, in the bottom-end corner.
        if (stamp != null) {
            MediaStamp(
                stamp = stamp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
        }
    }
}
