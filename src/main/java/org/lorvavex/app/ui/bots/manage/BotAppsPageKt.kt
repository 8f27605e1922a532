package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.chat.chatBarField
import org.lorvavex.app.ui.chat.chatBarPill

// Compact preview of the bot menu button as it appears in the chat bar.
// A null text shows the default menu label with a "/" glyph instead of the apps icon.
@Composable
private fun MenuPreview(text: String?) {
    val c = Falcon.colors
    // Resolved once, so the visible pill text and the row's semantics always show the same string.
    val label = text ?: stringResource(R.string.bot_menu)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clip comes before background so the 22dp rounding shapes the fill; padding after
        // background keeps the fill under the inner spacing.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(c.chatBarBackground)
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .semantics {
                    // Both properties carry the label, so either one can be read from the node
                    // tagged "botmini.preview".
                    contentDescription = label
                    stateDescription = label
                }
                .testTag("botmini.preview"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 160dp cap with single-line ellipsis keeps a long custom label from crowding out
            // the field beside it.
            Row(
                Modifier
                    .height(40.dp)
                    .widthIn(max = 160.dp)
                    .chatBarPill()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Tests the raw argument, not the label, because the label is never null.
                if (text == null) {
                    Text(
                        "/",
                        color = c.chatBarGold,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                } else {
                    // The icon is decorative; the label text beside it carries the meaning.
                    Icon(
                        Icons.Outlined.Apps,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = c.chatBarGold,
                    )
                }
                Text(
                    label,
                    color = c.chatBarGold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // Weight gives this empty field all width left after the pill and the 8dp gap.
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .chatBarField(),
            )
        }
        Text(
            stringResource(R.string.p4_preview_footer),
            modifier = Modifier.padding(start = 8.dp, top = 6.dp),
            color = c.textSecondary,
            style = FalconType.footnote,
        )
    }
}
