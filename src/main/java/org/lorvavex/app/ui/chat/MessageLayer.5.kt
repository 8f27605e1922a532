package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.fixedSp

@Composable
private fun PanelHeading(text: String) {
    Text(
        text,
        color = Falcon.colors.textTertiary,
        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
    )
}

/**
 * One equal square cell of the panel's emoji palette. The cell of the
 * caller's own reaction is tinted with the accent colour.
 */
@Composable
private fun PanelCell(emoji: String, isMine: Boolean, onPick: (String) -> Unit) {
    val colors = Falcon.colors
    // The modifier order matters: aspectRatio keeps the cell square, and clip comes before
    // background and clickable, so the tint and the touch feedback both stay inside the circle.
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .then(
                if (isMine) Modifier.background(colors.accent.copy(alpha = 0.22f)) else Modifier,
            )
            .clickable(role = Role.Button) { onPick(emoji) },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, style = TextStyle(fontSize = fixedSp(24f)))
    }
}

@Composable
private fun LayerMenu(
    plan: MessageMenuPlan,
    channel: Boolean,
    albumCount: Int,
    editedLabel: String?,
    saveCount: Int,
    saveVideo: Boolean,
    rowHeight: Dp,
    trailing: Boolean,
    progress: () -> Float,
    alpha: () -> Float,
    still: Boolean,
    onItem: (MessageMenuItem) -> Unit,
) {
    // Menu content is rendered with the font scale capped at 1.65.
    CapFontScale(1.65f) {
        MessageMenuMono {
        // widthIn comes before padding, so the 8dp side padding sits inside the 160dp cap rather
        // than adding to it.
        Column(
            Modifier
                .widthIn(max = 160.dp)
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            for (item in plan.menu) {
                val long = item.first
                val latent = item.second
                // A row is drawn as destructive only when its own flag is set and it is also the
                // selected item. Entries with no long-press item get a drill depth of 0.
                MenuRow(
                    label = item.third,
                    destructive = item.fourth && item == plan.selected,
                    height = rowHeight,
                    trailing = trailing,
                    contentKey = item.label,
                    needsDrillDepth = long?.drillDepth() ?: 0,
                    progress = progress,
                    alpha = alpha,
                    onItem = onItem,
                )
                // The reaction row gets the bar track right beneath it.
                if (long == LongPressMenuItem.REACT) {
                    ReactionGroupSpacer()
                    TrackBars(
                        Track.layer(), rowHeight, progress,
                        accentStart = trailing, splitBelow = DIM_BAR_SPLIT,
                    )
                }
            }
            plan.selected?.let { sel ->
                val bannerWeightMax = (5f * rowHeight.value) / BubbleStatusDims.STATUS_TEXT_SP
                // Only the edit item in a channel animates the edited label's weight out.
                val editedW = if (sel == LongPressMenuItem.EDIT && channel) {
                    // A null edited label is passed as empty text. Its weight runs from
                    // StatusTextWeight down to 0 as progress advances.
                    EditedColumnWeight(
                        text = editedLabel ?: "",
                        from = StatusTextWeight,
                        to = 0f,
                        progress = progress,
                    )
                } else {
                    // Any other selection, or a non-channel chat, keeps the default edited weight
                    // with no animation.
                    EditedWeight()
                }
                MenuLatent(sel, editedW, rowHeight, progress, trailing, alpha, still, saveCount)
                // The save badge follows the latent content, so it is laid out beneath it.
                SaveCountBadge(saveCount, saveVideo, rowHeight, progress)
            }
            TrackRun.TrackContextBoundary()
        }
        }
    }
}
