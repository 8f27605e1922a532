package org.lorvavex.app.ui.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.NotHuman
import org.lorvavex.app.data.P4Rules
import org.lorvavex.app.data.botProfile
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.chat.ChatBarButton
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.miniapp.MiniAppCapsule
import org.lorvavex.app.ui.miniapp.MiniAppProfileSection
import org.lorvavex.app.ui.miniapp.openFromProfile
import org.lorvavex.app.ui.profile.ProfileActionCard

@Composable
fun BotProfileScreen(
    app: AppContainer,
    botId: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onNotBot: () -> Unit,
    onSearchInChat: ((String) -> Unit)? = null,
    onManageBot: ((String) -> Unit)? = null,
    onAddToChat: ((String, String) -> Unit)? = null,
    onOpenMyBots: (() -> Unit)? = null,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its value so it can be handed to the menu.
    val groupsState = BotsSupport.groups.collectAsState()
    val groups by groupsState
    val miniappsOn by BotsSupport.miniapps.collectAsState()
    // Keyed on botId, so moving to another bot drops the old profile and error flag. The other
    // flags below are not keyed and carry over.
    val profileState = remember(botId) { mutableStateOf<BotProfile?>(null) }
    var profile by profileState
    var failed by remember(botId) { mutableStateOf(false) }
    // Bumping this counter is a key of the load effect below, which relaunches the load.
    var retry by remember { mutableIntStateOf(0) }
    val restartingState = remember { mutableStateOf(false) }
    val restarting by restartingState
    val stopConfirmState = remember { mutableStateOf(false) }
    var showStopConfirm by stopConfirmState
    val clearState = remember { mutableStateOf(false) }
    var confirmClear by clearState
    val reportState = remember { mutableStateOf(false) }
    var showReport by reportState
    val actionsState = remember { mutableStateOf(false) }
    var showActions by actionsState
    /** Mute flag of the bot's chat; `null` until it has loaded. */
    val mutedState = remember(botId) { mutableStateOf<Boolean?>(null) }
    val muted by mutedState

    // Runs again when botId or retry changes, and the previous run is cancelled.
    LaunchedEffect(botId, retry) {
        // Clearing the flag first brings back the spinner while a retry runs, as long as no
        // profile has loaded.
        failed = false
        runCatching { botProfile(app.api, botId) }
            .onSuccess {
                // A null result means the id is not a bot, so the screen hands off through
                // onNotBot and leaves the profile unset.
                if (it == null) onNotBot()
                else {
                    profile = it
                    // Remember the bot's privacy policy for its Mini Apps.
                    P4Rules.rememberBotPolicy(it.id, it.privacyPolicyUrl, it.privacyPolicyStandard)
                    NotHuman.isNotHuman(it.id, "bot", it.bot)
                }
            }
            .onFailure {
                // A failed load only surfaces the error while nothing has loaded yet; a failed
                // retry or reload keeps the last profile on screen.
                if (profile == null) failed = true
            }
    }
    // Read the mute flag from the bot's chat.
    LaunchedEffect(profile?.chatId) {
        val cid = profile?.chatId ?: return@LaunchedEffect
        val me = app.tokens.currentUserId() ?: return@LaunchedEffect
        // A failed read leaves the flag null, which the Sound card treats as not muted.
        runCatching { app.api.chat(cid) }.onSuccess { mutedState.value = isMuted(it, me) }
    }
    Column(
        Modifier.fillMaxSize().background(c.surface)
            .semantics { testTagsAsResourceId = true }.testTag("bot.profile"),
    ) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            ChatBarButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.a11y_back), onBack, size = 22.dp, testTag = "bot.profile.back")
        }
        // A local copy lets the delegated property smart-cast to non-null for the rest of the
        // block.
        val p = profile
        if (p == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (failed) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.bot_profile_failed), color = c.textSecondary, style = TextStyle(fontSize = 15.sp))
                    Text(stringResource(R.string.action_retry), color = c.accent, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(top = 10.dp).clickable { retry++ }.padding(8.dp))
                } else CircularProgressIndicator(color = c.accent)
            }
            // Only the back bar and the spinner or error are drawn until a profile exists.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Avatar(id = p.id, name = p.displayName, url = p.avatar, size = 96.dp)
            Row(Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(p.displayName, color = c.textPrimary, style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center, modifier = Modifier.weight(1f, fill = false))
                // Marks this profile as a bot.
                BotBadge()
            }
            if (p.username.isNotBlank()) Text("@${p.username}", color = c.textSecondary, style = TextStyle(fontSize = 15.sp), modifier = Modifier.padding(top = 4.dp))
            // Monthly users, shown from 50 on.
            if (p.monthlyUsers >= 50) {
                // Uses the default locale's grouping. For example, 12345 shows as "12,345" in an
                // English locale.
                val fmt = NumberFormat.getIntegerInstance()
                // The raw count picks the plural form, and the formatted string fills the text.
                Text(
                    pluralStringResource(R.plurals.bot_monthly_users, p.monthlyUsers, fmt.format(p.monthlyUsers)),
                    color = c.textSecondary, style = TextStyle(fontSize = 13.sp), modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The bot's main Mini App, when mini apps are on and the bot is active.
            val miniApp = if (miniappsOn && p.status == "active") p.miniMainApp() else null
            // Shortcut to My Bots on the nest bot's profile while bot management is on.
            if (BotsSupport.manage.collectAsState().value && onOpenMyBots != null && p.id == BotsSupport.nest) {
                NestOpenCapsule(onOpenMyBots, Modifier.padding(horizontal = 16.dp).padding(top = 18.dp))
            }
            when (p.status) {
                "frozen" -> StatusLine(stringResource(R.string.bot_frozen))
                "deleted" -> StatusLine(stringResource(R.string.bot_deleted))
                else -> {
                    // With a Mini App, "Open App" is the primary action and the button below
                    // turns secondary.
                    if (miniApp != null) {
                        val openAppLabel = stringResource(R.string.miniapp_open_app)
                        // Remembered per app and mini app so the capsule gets the same lambda on
                        // every recomposition.
                        val launchApp = remember(app, miniApp) { { openFromProfile(app, miniApp) } }
                        MiniAppCapsule(openAppLabel, launchApp,
                            Modifier.padding(horizontal = 16.dp).padding(top = 18.dp),
                            testTag = "bot.profile.openApp")
                    }
                    // "Restart" for a stopped bot that isn't ours, "Start" for a never-started
                    // one, "Write" otherwise.
                    val (label, tag) = when {
                        p.stopped && !p.isOwner() -> stringResource(R.string.bot_restart) to "bot.profile.restart"
                        !p.started -> stringResource(R.string.bot_start) to "bot.profile.start"
                        else -> stringResource(R.string.bot_write) to "bot.profile.write"
                    }
                    // Sits 10dp under the Open App capsule, or 18dp below the header when there is
                    // no capsule.
                    Box(Modifier.padding(horizontal = 16.dp).padding(top = if (miniApp != null) 10.dp else 18.dp).fillMaxWidth().height(50.dp).clip(CircleShape)
                        // Gold secondary when the gold pill owns primacy; accent primary otherwise.
                        .then(if (miniApp != null) Modifier.border(1.dp, c.chatsGold.copy(alpha = 0.6f), CircleShape) else Modifier.background(c.accentGradient))
                        .clickable(enabled = !restarting) {
                            // These branches must keep the same order as the label choice above,
                            // or the button would say one thing and do another.
                            if (p.stopped && !p.isOwner()) restartBot(scope, profileState, restartingState, app, context, onOpenChat)
                            else if (!p.started) openBotChat(scope, profileState, restartingState, context, onOpenChat, app, text = "/start")
                            else openBotChat(scope, profileState, restartingState, context, onOpenChat, app)
                        }
                        .testTag(tag),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (restarting) CircularProgressIndicator(Modifier.size(20.dp), color = if (miniApp != null) c.chatsGoldText else c.onAccent, strokeWidth = 2.dp)
                        else Text(label, color = if (miniApp != null) c.chatsGoldText else c.onAccent, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
            // Sound, Search, Share and More actions.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Sound and Search both need the bot's chat, so without a chat id neither card is
                // shown.
                p.chatId?.let { chatId ->
                    val isMuted = muted == true
                    ProfileActionCard(
                        if (isMuted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                        stringResource(if (isMuted) R.string.profile_action_unmute else R.string.profile_action_sound),
                        Modifier.weight(1f).testTag("bot.profile.sound"),
                    ) { toggleMute(scope, profileState, mutedState, app, context) }
                    if (onSearchInChat != null) {
                        ProfileActionCard(Icons.Filled.Search, stringResource(R.string.bot_search),
                            Modifier.weight(1f).testTag("bot.profile.search")) { onSearchInChat(chatId) }
                    }
                }
                // Only bots with a @username can be shared.
                if (p.username.isNotBlank()) {
                    ProfileActionCard(Icons.Filled.Share, stringResource(R.string.bot_share),
                        Modifier.weight(1f).testTag("bot.profile.share")) { openShare(context, p) }
                }
                // The Box anchors the dropdown menu to the More card.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ProfileActionCard(Icons.Filled.MoreHoriz, stringResource(R.string.profile_action_more),
                        Modifier.fillMaxWidth().testTag("bot.profile.more")) { showActions = true }
                    FalconMenu(
                        expanded = showActions,
                        onDismiss = { showActions = false },
                    ) {
                        // State holders are passed instead of values so the menu actions can open
                        // dialogs, update the profile and close the menu.
                        menuItems(p, onAddToChat, profileState, onManageBot, scope, app, context, onOpenChat, groupsState, actionsState, restartingState, clearState, stopConfirmState, reportState)
                    }
                }
            }
            // The bot's Mini Apps section.
            if (miniappsOn && p.status == "active") { MiniAppProfileSection(app, miniApp, p.miniApps()) }
            if (p.about.isNotBlank()) Section(stringResource(R.string.bot_about), p.about, "bot.profile.about")
            if (p.description.isNotBlank()) Section(stringResource(R.string.bot_description), p.description, "bot.profile.description")
            if (p.commands.isNotEmpty()) Section(
                stringResource(R.string.bot_commands),
                p.commands.joinToString("\n") { "/${it.command}" + if (it.description.isNotBlank()) " — ${it.description}" else "" },
                "bot.profile.commands",
            )
            p.owner?.let { own ->
                Text(
                    stringResource(R.string.bot_author, own.displayName.ifBlank { "@${own.username.orEmpty()}" }),
                    color = c.textSecondary, style = TextStyle(fontSize = 14.sp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
            // The bot's declared privacy policy, shown when it has a policy URL.
            P4Rules.profilePolicy(p.id, BotsSupport.nest, p.privacyPolicyUrl, p.privacyPolicyStandard)
                ?.takeIf { p.privacyPolicyUrl != null }
                ?.let { BotPolicyRow(it) }
            // Add the bot to one of the user's groups or channels.
            if (canAddToChats(p, groups) && onAddToChat != null) {
                SettingsGroup {
                    SettingsRow(stringResource(R.string.botg_profile_add_group), Icons.Filled.GroupAdd, c.accent,
                        Modifier.testTag("bot.profile.addGroup"), { addGroupTap(onAddToChat, p) })
                    SettingsRow(stringResource(R.string.botg_profile_add_channel), Icons.Filled.Campaign, c.accent,
                        Modifier.testTag("bot.profile.addChannel"), { addChannelTap(onAddToChat, p) }, null, false, false, false, false)
                }
            }
            SettingsGroup(dataLine = stringResource(R.string.bot_data_line)) {
                // Owners get Manage in place of Stop and Restart, and the report row is skipped
                // for them too.
                if (p.isOwner()) SettingsRow(stringResource(R.string.bot_manage), Icons.Filled.Tune, c.accent, Modifier.testTag("bot.profile.manage"),
                    { manageBot(onManageBot, scope, profileState, restartingState, context, app, onOpenChat) }, null, false, false, false, false)
                // Visitors of an active bot can stop it, or restart it once stopped.
                else if (p.status == "active") {
                    // Restart runs directly, while Stop goes through a confirmation dialog first.
                    if (p.stopped) SettingsRow(stringResource(R.string.bot_restart), Icons.Filled.PlayArrow, c.accent,
                        Modifier.testTag("bot.profile.restartRow"), { restartBot(scope, profileState, restartingState, app, context, onOpenChat) })
                    else SettingsRow(stringResource(R.string.bot_stop), Icons.Filled.Block, c.danger,
                        Modifier.testTag("bot.profile.stop"), { showStopConfirm = true }, null, true)
                }
                // Anyone but the owner can report the bot.
                if (!p.isOwner()) SettingsRow(stringResource(R.string.bot_report), Icons.Filled.Flag, c.danger,
                    Modifier.testTag("bot.profile.report"), { showReport = true }, null, true, false, false, false)
            }
            if (showStopConfirm) FalconAlert(
                title = stringResource(R.string.bot_stop_title),
                onDismiss = { showStopConfirm = false },
                modifier = Modifier.testTag("bot.stop.confirm"),
                message = stringResource(R.string.bot_stop_body, p.displayName),
                confirmLabel = stringResource(R.string.bot_stop_confirm),
                confirmDestructive = true,
                onConfirm = { showStopConfirm = false; stopBot(scope, profileState, app, context) },
            )
            if (confirmClear) FalconAlert(
                title = stringResource(R.string.profile_clear_title),
                onDismiss = { confirmClear = false },
                message = stringResource(R.string.profile_clear_message),
                confirmLabel = stringResource(R.string.profile_clear_confirm),
                confirmDestructive = true,
                onConfirm = { confirmClear = false; clearHistory(scope, profileState, app, context) },
            )
            // Report the bot account.
            if (showReport) ReportSheet(
                container = app, peerId = p.id, peerName = p.displayName,
                open = !p.stopped, onDismiss = { showReport = false },
                onDone = { Notices.show(context.getString(R.string.profile_report_sent)) },
            )
        }
    }
}

private const val OPEN_SETTLE_MS = 1200L
private const val NEST_ANSWER_MS = 8000L
