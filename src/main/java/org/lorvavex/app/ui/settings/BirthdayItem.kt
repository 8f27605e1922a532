/*
 * Draws one row of the birthdays list: a 40.dp avatar, the display name, and a second line that
 * whenText builds from item.inDays. Tapping anywhere on the row opens the person's profile by id.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.Avatar

/** One birthday in the list: the person and when it is ([whenText]); a tap opens the profile. */
@Composable
internal fun BirthdayItem(item: Birthday, onOpenProfile: (String) -> Unit, colors: FalconColors) {
    // The test tag embeds the id, so each row can be found on its own.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpenProfile(item.id) }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("birthdays.${item.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(id = item.id, name = item.displayName, path = item.avatar, size = 40.dp)
        Column(Modifier.weight(1f)) {
            Text(item.displayName, color = colors.textPrimary, style = TextStyle(fontSize = 16.sp))
            // The text comes from item.inDays through whenText; the name above stays on the
            // primary colour.
            Text(whenText(item.inDays), color = colors.textTertiary, style = TextStyle(fontSize = 13.sp))
        }
    }
}
