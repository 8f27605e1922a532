/*
 * Shows a tappable one-line strip on the chat screen naming certain bots in a chat. GroupBotsStrip
 * reads the shared group list from BotsSupport and passes it with the chat to seesAllBots to get
 * the bots to show. stripText turns that list into the label, and nick supplies each bot's display
 * name. Tapping anywhere on the strip calls onTap.
 */
package org.lorvavex.app.ui.bots.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import org.lorvavex.app.R
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.data.seesAllBots
import org.lorvavex.app.design.Falcon

/**
 * One-line chat-screen summary of the bots that see all messages in this chat.
 * Renders nothing when there are none.
 */
@Composable
fun GroupBotsStrip(chat: Chat?, onTap: () -> Unit) {
    val groups by BotsSupport.groups.collectAsState()
    // The list is recomputed only when the chat's type, its bots or the collected groups change,
    // so other changes to chat reuse the cached result.
    val bots = remember(chat?.type, chat?.bots, groups) { seesAllBots(chat, groups) }
    // Returning early emits no Row, so the strip takes no space at all.
    if (bots.isEmpty()) return

    val fc = Falcon.colors
    // clickable comes before padding, so the padded area is tappable too. The testTagsAsResourceId
    // flag lets UI tests find the row's tag as a resource id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fc.surfaceSecondary)
            .clickable(onClick = onTap)
            .heightIn(min = 32.dp)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics { testTagsAsResourceId = true }
            .testTag("chat.botsStrip"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = fc.chatsGoldText,
        )
        // weight(1f) gives the label only the width left over from both icons, so a long list is
        // ellipsized instead of pushing the chevron off screen.
        Text(
            text = stripText(bots),
            color = fc.textSecondary,
            style = TextStyle(fontSize = 12.5.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = fc.textTertiary,
        )
    }
}

@Composable
private fun stripText(bots: List<ChatBotEntry>): String {
    // For example, bots "news" and an unnamed "Helper" give "@news, Helper" in the many-bots
    // string, while "news" alone gives "@news" in the one-bot string.
    return if (bots.size == 1) {
        stringResource(R.string.botg_strip_one, nick(bots[0]))
    } else {
        stringResource(R.string.botg_strip_many, bots.joinToString(", ") { nick(it) })
    }
}

/**
 * A username that is empty or only whitespace falls back to the bot's title.
 */
private fun nick(bot: ChatBotEntry): String =
    if (bot.username.isNotBlank()) "@${bot.username}" else bot.title
