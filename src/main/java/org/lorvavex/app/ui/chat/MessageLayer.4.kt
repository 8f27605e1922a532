package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

// Emoji panel: either a grid of only the given emoji, or a grid of recent and
// catalogued emoji with section headings, followed by a search row.
@Composable
private fun EmojiPanel(
    recent: List<String>,
    mine: Set<String>,
    onPick: (String) -> Unit,
    onSearch: () -> Unit,
    only: List<String>? = null,
) {
    val colors = Falcon.colors
    val panelShape = RoundedCornerShape(24.dp)
    // traversalIndex -1f puts the panel ahead of sibling elements that keep the default 0 in
    // accessibility traversal order.
    Column(
        modifier = Modifier
            .shadow(elevation = 10.dp, shape = panelShape)
            .clip(panelShape)
            .background(colors.surfaceSecondary.copy(alpha = 0.98f))
            .border(1.dp, colors.borderLight, panelShape)
            .semantics(mergeDescendants = false) { traversalIndex = -1f }
            .testTag("msglayer.panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null only list, even an empty one, replaces the recent list, the catalog and the
        // search row. An empty list shows an empty grid.
        if (only != null) {
            // BoxWithConstraints supplies maxWidth for the column count. weight(1f) gives the grid
            // all the height the Column has left.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                propagateMinConstraints = false,
            ) {
                val density = LocalDensity.current
                // Column count fitted to the width left after the grid's horizontal content padding.
                val availableWidthPx = with(density) { (maxWidth - 12.dp).toPx() }
                // Minimum column width passed with the usable width. For a maxWidth of 332dp,
                // 320dp is usable after the 6dp padding on each side.
                val minColumnPx = with(density) { 40.dp.toPx() }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(onlyPanelColumns(availableWidthPx, minColumnPx)),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                ) {
                    items(only.size) { index ->
                        PanelCell(only[index], mine.contains(only[index]), onPick)
                    }
                }
            }
        } else {
            // weight(1f) lets the grid scroll in the space left after the divider and the fixed
            // 44dp search row, so the search row stays visible.
            LazyVerticalGrid(
                columns = GridCells.Fixed(8),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
            ) {
                // A full-width item, so this 2dp gap takes a whole row above the first recent
                // emoji.
                item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(2.dp)) }
                items(recent.size) { index ->
                    PanelCell(recent[index], mine.contains(recent[index]), onPick)
                }
                for (section in emojiCatalog) {
                    // Spanning maxLineSpan makes each heading start a new row. Each section's
                    // emoji therefore never share a row with the previous section.
                    item(span = { GridItemSpan(maxLineSpan) }) { PanelHeading(stringResource(section.titleRes)) }
                    items(section.emoji.size) { index ->
                        PanelCell(section.emoji[index], mine.contains(section.emoji[index]), onPick)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = colors.border)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(role = Role.Button, onClick = onSearch)
                    .padding(horizontal = 16.dp)
                    .testTag("msglayer.panel.search"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it labels the row.
                Icon(Icons.Outlined.Search, null, modifier = Modifier.size(20.dp), tint = colors.accent)
                Text(stringResource(R.string.msglayer_search), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp))
            }
        }
    }
}
