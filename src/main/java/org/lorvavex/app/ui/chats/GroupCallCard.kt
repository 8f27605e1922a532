/*
 * Draws one chat-list row for a chat with a live voice call: avatar, a title and subtitle column,
 * then a Join pill. The caller supplies all the data and both tap actions, and this composable
 * only lays them out and routes each tap to the right callback.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ListCard

/**
 * In-list entry marking a group/channel that has a live voice chat. The title
 * column opens the chat; the card itself and the Join pill join the call.
 */
@Composable
fun GroupCallCard(
    chatId: String, title: String, avatar: String?, participants: Int,
    onOpen: () -> Unit, onJoin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    CapFontScale(1.94f) {
        // The tag includes chatId, so each call card in a list gets its own tag for UI tests.
        ListCard(onClick = onJoin, modifier = modifier.testTag("chats.groupcall.$chatId"),
            outerPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            innerPadding = PaddingValues(14.dp)) {
            // The avatar is keyed by chatId with the title as its name, and path may be null.
            Avatar(id = chatId, name = title, path = avatar, size = scaledDp(58.dp, 76.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the row width left after the avatar, spacers and pill,
            // so a long title ellipsizes instead of pushing the pill off screen. Its own clickable
            // takes taps here, sending them to onOpen rather than to the card's onJoin.
            Column(
                Modifier.weight(1f).clickable(onClick = onOpen),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(title, color = colors.chatsText,
                    style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // participants is passed as the format argument of the subtitle string resource.
                Text(stringResource(R.string.groupcall_card_subtitle, participants),
                    color = colors.online, style = TextStyle(fontSize = 14.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            // Modifier order matters: clip comes before background so the fill is round, and
            // clickable comes before padding so the padding is part of the touch area.
            Text(stringResource(R.string.groupcall_bar_join),
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                color = Color.White, maxLines = 1,
                modifier = Modifier.align(Alignment.CenterVertically).clip(CircleShape).background(colors.online)
                    .clickable(onClick = onJoin)
                    .padding(horizontal = 12.dp, vertical = 7.dp))
        }
    }
}
