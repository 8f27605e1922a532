/*
 * Renders a channel's admins page: a spinner until a Chat for chatId is available, then a card of
 * human admin members with a row counting the admins not listed, then an optional bots section.
 * The chat and the current user's id start from the arguments and are replaced through callbacks
 * by loadChannelAdmins, which runs again on each resume. Bot-support groups come from the shared
 * BotsSupport flow, and together with the chat and myId they decide whether the bots section and
 * its add row appear. Every displayed list is derived again from chat and myId on each
 * recomposition, and the private PersonLine and BotLine draw the rows.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.data.canAddBots
import org.lorvavex.app.data.showsChannelBots
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar

/**
 * Channel admins page: the admin members' rows, a count of the admins not
 * listed, and the channel's bots.
 */
@Composable
fun ChannelAdminsScreen(
    app: AppContainer,
    chatId: String,
    initial: Chat?,
    myIdHint: String?,
    onBack: () -> Unit,
    onOpenBotRights: (String) -> Unit,
) {
    val colors = Falcon.colors

    // Refresh the shared bot support state used by the bots section.
    val scope = rememberCoroutineScope()
    // Collected as state so the bots section recomposes whenever BotsSupport.groups emits; the
    // value only feeds showsChannelBots and canAddBots.
    val groups by BotsSupport.groups.collectAsState()
    // Keyed on app, so the refresh runs once per container rather than on each resume; runCatching
    // swallows a failed refresh, leaving groups at whatever value the flow already held.
    LaunchedEffect(app) {
        runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
    }

    // Keyed on chatId so a different channel resets the state; initial is used only when its id
    // matches, otherwise chat starts null and the spinner shows until the load reports a chat.
    var chat by remember(chatId) {
        mutableStateOf(initial?.takeIf { it.id == chatId })
    }
    // Starts from the hint and is overwritten when loadChannelAdmins reports an id, which can move
    // the "you" badge and change iAmAdmin.
    var myId by remember { mutableStateOf(myIdHint ?: "") }
    // Drives the add-bot sheet at the end of this function; set by the add row and cleared by both
    // sheet callbacks.
    var showAddBot by remember { mutableStateOf(false) }

    // Reload the channel on every resume.
    LifecycleResumeEffect(chatId) {
        // The load writes chat and myId directly through the callbacks, and the job is cancelled
        // on pause or dispose so those writes stop once the screen leaves the resumed state; a
        // chatId change restarts the effect.
        val job = scope.launch { loadChannelAdmins(app, { myId = it }, chatId, { chat = it }) }
        onPauseOrDispose { job.cancel() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("channel.adminsPage"),
    ) {
        GoldPageBar(stringResource(R.string.chinfo_admins), onBack)

        // Copying the delegated var into a local val lets the null check below smart-cast c to
        // Chat.
        val c = chat
        if (c == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
        } else {
            // Computed from the loaded chat and myId; used only to decide whether the bots section
            // and its add row are shown.
            val iAmAdmin = amChannelAdmin(c, myId)

            // Every loaded member whose role is "admin" is listed. Members whose account kind is
            // "bot" are left out here, because admin bots are subtracted separately through c.bots.
            val adminMembers = c.members.filter { it.role == "admin" && it.user.accountKind != "bot" }
            // Admin bots are only counted here for the subtraction; the bots section below lists
            // every bot in c.bots, admin or not.
            val adminBots = c.bots.filter { it.isAdmin }

            // For example, 6 admins in total, 2 listed human admins and 1 admin bot give 3. The
            // clamp keeps counts that disagree from showing a negative number.
            val moreAdmins = (channelAdminCount(c) - adminMembers.size - adminBots.size)
                .coerceAtLeast(0)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp),
            ) {
                    GoldGap(6.dp)
                    GoldCard {
                        // The 66dp inset equals 14dp row padding plus the 40dp avatar plus the
                        // 12dp spacing, so each divider starts under the name column rather than
                        // under the avatar.
                        adminMembers.forEachIndexed { i, admin ->
                            if (i > 0) {
                                GoldDivider(start = 66.dp)
                            }
                            // A blank display name falls back to the username. A row can carry
                            // both badges, always in the order "you" then "owner".
                            PersonLine(
                                id = admin.userId,
                                name = admin.user.displayName.ifBlank { admin.user.username },
                                subtitle = "@${admin.user.username}",
                                avatar = admin.user.avatar,
                                badges = listOfNotNull(
                                    if (admin.userId == myId) stringResource(R.string.chadmins_you) to "channel.admins.you" else null,
                                    if (admin.isOwner) stringResource(R.string.chadmins_owner) to "channel.admins.owner" else null,
                                ),
                                tag = "channel.admins.person",
                            )
                        }
                        if (moreAdmins > 0) {
                            // The divider separates the "more" row from the admin rows, so it is
                            // skipped when there are none.
                            if (adminMembers.isNotEmpty()) {
                                GoldDivider(start = 66.dp)
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .padding(horizontal = 14.dp, vertical = 8.dp)
                                    .testTag("channel.admins.more"),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(colors.tintedGold),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.Groups,
                                        contentDescription = null,
                                        tint = colors.chatsGold,
                                        modifier = Modifier.size(20.dp),
                                    )
                                }
                                Text(
                                    stringResource(R.string.chadmins_more, moreAdmins),
                                    color = colors.textPrimary,
                                    style = FalconType.callout.copy(fontSize = 16.sp),
                                )
                            }
                        }
                    }
                    GoldFooter(stringResource(R.string.chadmins_footer))

                    // Bots section.
                    if (showsChannelBots(c, iAmAdmin, groups) || canAddBots(c, iAmAdmin, groups)) {
                        GoldHeader(stringResource(R.string.botg_section_bots))
                        GoldCard {
                            // Tapping a bot row passes its id to onOpenBotRights, the same
                            // callback a bot picked in the sheet reaches.
                            c.bots.forEachIndexed { i, bot ->
                                if (i > 0) {
                                    GoldDivider(start = 66.dp)
                                }
                                BotLine(bot, onClick = { onOpenBotRights(bot.id) })
                            }
                            // canAddBots is checked again here because the section may be visible
                            // through showsChannelBots alone.
                            if (canAddBots(c, iAmAdmin, groups)) {
                                if (c.bots.isNotEmpty()) {
                                    // Unlike the dividers between bot rows, this one uses
                                    // GoldDivider's default start, and it is skipped when no bot
                                    // row sits above it.
                                    GoldDivider()
                                }
                                GoldRow(
                                    title = stringResource(R.string.botg_add_bot_row),
                                    tag = "group.bots.add",
                                    icon = Icons.Filled.SmartToy,
                                    onClick = { showAddBot = true },
                                )
                            }
                        }
                        GoldFooter(stringResource(R.string.botg_footer))
                    }
            }
        }
    }

    // Add-bot picker sheet.
    if (showAddBot) {
        // Member ids and bot ids are joined and turned into a set, so an id present in both lists
        // is passed once; while chat is null the set is empty.
        val existing = chat?.members.orEmpty().map { it.userId } +
            chat?.bots.orEmpty().map { it.id }
        // Dismissing only closes the sheet; choosing a bot closes it and then opens that bot's
        // rights screen.
        BotSearchSheet(app, existing.toSet(), { showAddBot = false }, { b ->
            showAddBot = false
            onOpenBotRights(b.id)
        })
    }
}

/** A member row with avatar, name, subtitle and badges. */
@Composable
private fun PersonLine(
    id: String,
    name: String,
    subtitle: String,
    avatar: String?,
    badges: List<Pair<String, String>>,
    tag: String,
) {
    val colors = Falcon.colors
    // The tag is applied to the whole row, so every admin row shares "channel.admins.person" and
    // tests tell rows apart by content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(id, name, avatar, 40.dp)
        // The text column takes all width left after the avatar, which pushes the badges to the
        // row's end and lets the name ellipsize before it overlaps them.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = colors.textPrimary,
                style = FalconType.callout.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(subtitle, color = colors.textTertiary, style = FalconType.caption1, maxLines = 1)
        }
        // Each badge is a pill with its own test tag; the text colour depends only on whether the
        // theme is dark.
        badges.forEach { (label, badgeTag) ->
            Text(
                label,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.18f))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
                    .testTag(badgeTag),
                color = if (colors.isDark) colors.chatsGoldStrong else colors.chatsGoldText,
                style = FalconType.caption2.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** A clickable bot row. */
@Composable
private fun BotLine(entry: ChatBotEntry, onClick: () -> Unit) {
    val colors = Falcon.colors
    // clickable comes before padding in the chain, so the padded area responds to taps too. The
    // tag embeds the bot's username, giving each bot row a distinct tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("group.bot.${entry.username}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar receives the username when the bot's name is blank, while the title below
        // shows "@username" in that case.
        Avatar(entry.id, entry.name.ifBlank { entry.username }, entry.avatar, 40.dp)
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets a long name shrink and ellipsize while the bot
                // badge stays right after the name instead of being pushed to the far edge.
                Text(
                    entry.name.ifBlank { "@${entry.username}" },
                    color = colors.textPrimary,
                    style = FalconType.callout.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                BotBadge()
            }
            // The subtitle is limited to one line and, unlike the title, sets no overflow.
            Text(botSubtitle(entry), color = colors.textTertiary, style = FalconType.caption1, maxLines = 1)
        }
    }
}
