package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar

// Draws a single member row: avatar, name, optional bot details, and an optional remove control.

@Composable
private fun MemberRow(
    member: ChatMember, amAdmin: Boolean, isMe: Boolean,
    onOpen: () -> Unit, onRemove: () -> Unit,
    isBot: Boolean = false, botEntry: ChatBotEntry? = null,
) {
    val colors = Falcon.colors
    Row(
        modifier             = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp)
            .then(if (isBot) Modifier.testTag("group.member.bot.${member.user.username}") else Modifier),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Bots never show an online dot, and their online flag is forced false whatever the user
        // record says.
        Avatar(member.userId, member.user.displayName, member.user.avatar,
            size = 40.dp, isOnline = member.user.isOnline && !isBot, showOnlineDot = !isBot)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                val name = if (isMe) stringResource(R.string.group_member_you, member.user.displayName)
                           else member.user.displayName
                // Weighting the name lets a long name ellipsize while the bot badge stays visible.
                Text(name, color = colors.textPrimary, style = TextStyle(fontSize = 16.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (isBot) BotBadge()
            }
            // A bot entry takes precedence over the role label, so an admin bot shows its subtitle
            // in the accent colour instead of the admin text.
            if (botEntry != null) {
                Text(
                    botSubtitle(botEntry),
                    color = if (botEntry.isAdmin) colors.accentLight else colors.textSecondary,
                    style = TextStyle(fontSize = 12.sp),
                    modifier = Modifier.testTag("group.member.bot.sees"),
                )
            } else if (member.role == "admin") {
                Text(stringResource(R.string.group_member_admin), color = colors.accentLight,
                    style = TextStyle(fontSize = 12.sp))
            }
        }
        // Admins can remove other members but never themselves.
        if (amAdmin && !isMe) {
            // The 48dp box gives the 20dp icon a larger touch target.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.RemoveCircleOutline, stringResource(R.string.group_remove_member),
                    Modifier.size(20.dp), tint = colors.textTertiary)
            }
        } else {
            // The row's padding sets no end inset, so this spacer stands in for the 48dp remove
            // target and keeps text off the right edge.
            Spacer(Modifier.width(16.dp))
        }
    }
}
