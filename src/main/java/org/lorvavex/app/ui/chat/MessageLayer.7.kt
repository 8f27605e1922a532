package org.lorvavex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.Falcon

// A single row of the message action menu.
@Composable
private fun LayerMenuRow(
    item: MessageMenuItem,
    channel: Boolean,
    albumCount: Int,
    saveCount: Int,
    saveVideo: Boolean,
    rowHeight: Dp,
    onItem: (MessageMenuItem) -> Unit,
) {
    val colors = Falcon.colors
    val tint = if (item.danger) colors.danger else colors.textPrimary
    // clickable comes before padding, so the whole row, padding included, is the tap target;
    // rowHeight is only a minimum, so long titles make the row taller.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = rowHeight)
                .clickable(role = Role.Button, onClick = { onItem(item) })
                // Compact rows get less vertical padding.
                .padding(horizontal = 16.dp, vertical = if (rowHeight < 40.dp) 5.dp else 8.dp)
                .testTag(item.tag()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Normal items show an accent icon beside a textPrimary title; danger items use the danger
        // color for both.
        MenuItemIcon(item, if (item.danger) colors.danger else colors.accent)
        // weight(1f) gives the title the width left after the icon and the 14dp gap.
        Text(menuItemTitle(item, channel, albumCount, saveCount, saveVideo), modifier = Modifier.weight(1f), color = tint, style = TextStyle(fontSize = 16.sp))
    }
}
