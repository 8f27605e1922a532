/*
 * Shows a bot's profile page. It loads the profile by id, shows a spinner or a retry prompt until
 * the profile arrives, and then lays out the avatar and name, a primary action button, an action
 * row with an overflow menu, text sections, the privacy policy and settings rows. Screen state
 * lives in MutableState holders created in the composable and passed by reference to top-level
 * helpers (restart, manage, menu items), so those helpers can change the profile, the busy flag
 * and dialog flags that the composable reads back. Loading runs in an effect keyed on the bot id
 * and a retry counter. A second effect, keyed on the chat id, reads the mute flag once a profile
 * with a chat has arrived.
 */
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
import org.lorvavex.app.data.BotRules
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
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.settings.shareText
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import org.lorvavex.app.data.BotProfilePolicy
import org.lorvavex.app.ui.miniapp.openMiniAppExternal
import androidx.compose.ui.semantics.contentDescription

/**
 * Entry composable for one bot. A null optional callback hides its feature: onSearchInChat hides
 * Search, onAddToChat hides the add-to-group and add-to-channel entries, and onOpenMyBots hides
 * the My Bots shortcut. A null onManageBot makes Manage fall back to opening the management chat.
 * onNotBot is called when the API answers null for botId.
 */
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
    // Kept as a State object, not only as a delegated value, so it can be handed to
    // botProfileMenuItems, which reads it there.
    val groupsState = BotsSupport.groups.collectAsState()
    val groups by groupsState
    val miniappsOn by BotsSupport.miniapps.collectAsState()
    // Keyed on botId, so moving to another bot resets the profile to null and shows the spinner
    // instead of the previous bot's data. The failed flag below is keyed the same way.
    val profileState = remember(botId) { mutableStateOf<BotProfile?>(null) }
    var profile by profileState
    var failed by remember(botId) { mutableStateOf(false) }
    // Not keyed on botId. Each increment from the Retry text restarts the load effect below,
    // because the counter is one of its keys.
    var retry by remember { mutableIntStateOf(0) }
    // These busy and dialog flags are remembered without a key, so they keep their values if botId
    // changes while the screen stays composed. They are passed as MutableState so that helpers
    // outside the composable can set them.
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

    // Runs again for a new botId or a new retry value. failed is cleared first, so a retry shows
    // the spinner again instead of the error.
    LaunchedEffect(botId, retry) {
        failed = false
        runCatching { app.api.botProfile(botId) }
            .onSuccess {
                // A null answer means the id is not a bot. Control passes to onNotBot and the
                // profile stays unset.
                if (it == null) onNotBot()
                else {
                    // The policy is stored before the UI uses it, so Mini App flows launched from
                    // this profile can look it up by bot id.
                    profile = it
                    // Remember the bot's privacy policy for its Mini Apps.
                    BotRules.rememberBotPolicy(it.id, it.privacyPolicyUrl, it.privacyPolicyStandard)
                    NotHuman.isNotHuman(it.id, "bot", it.bot)
                }
            }
            .onFailure {
                // A failure while a profile is already shown keeps the old profile on screen. Only
                // a failure with nothing loaded shows the error and Retry.
                if (profile == null) failed = true
            }
    }
    // Read the mute flag from the bot's chat.
    LaunchedEffect(profile?.chatId) {
        // Bots without a chat, or a missing current user, leave muted at null. A failing chat()
        // call leaves it null as well.
        val cid = profile?.chatId ?: return@LaunchedEffect
        val me = app.tokens.currentUserId() ?: return@LaunchedEffect
        // Writes through mutedState directly because muted is a read-only delegate.
        runCatching { app.api.chat(cid) }.onSuccess { mutedState.value = it.isMuted(me) }
    }
    Column(
        Modifier.fillMaxSize().background(c.surface)
            .semantics { testTagsAsResourceId = true }.testTag("bot.profile"),
    ) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            ChatBarButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.a11y_back), onBack, size = 22.dp, testTag = "bot.profile.back")
        }
        // A local copy lets the null check smart-cast; the delegated profile property cannot be
        // smart-cast.
        val p = profile
        if (p == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (failed) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.bot_profile_failed), color = c.textSecondary, style = TextStyle(fontSize = 15.sp))
                    // Retry only increments the counter; the load effect does the actual work.
                    Text(stringResource(R.string.action_retry), color = c.accent, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(top = 10.dp).clickable { retry++ }.padding(8.dp))
                } else CircularProgressIndicator(color = c.accent)
            }
            // Ends the outer Column's content early, so nothing below renders until a profile
            // exists.
            return@Column
        }
        // Scrolls the whole body. Bottom padding comes after the navigation bar inset, so the last
        // row clears the system bar.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Avatar(id = p.id, name = p.displayName, path = p.avatar, size = 96.dp)
            Row(Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and wrap while the badge keeps
                // its room. A short name keeps its natural width.
                Text(p.displayName, color = c.textPrimary, style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center, modifier = Modifier.weight(1f, fill = false))
                // Marks this profile as a bot.
                BotBadge()
            }
            if (p.username.isNotBlank()) Text("@${p.username}", color = c.textSecondary, style = TextStyle(fontSize = 15.sp), modifier = Modifier.padding(top = 4.dp))
            // Monthly users, shown from 50 on.
            if (p.monthlyUsers >= 50) {
                // Uses the default locale's integer grouping, so in an English locale 12345 is
                // shown as "12,345". The plural form is chosen from the raw count.
                val fmt = NumberFormat.getIntegerInstance()
                Text(
                    pluralStringResource(R.plurals.bot_monthly_users, p.monthlyUsers, fmt.format(p.monthlyUsers)),
                    color = c.textSecondary, style = TextStyle(fontSize = 13.sp), modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The bot's main Mini App, when mini apps are on and the bot is active.
            val miniApp = if (miniappsOn && p.status == "active") p.miniMainApp() else null
            // Shortcut to My Bots on the nest bot's profile while bot management is on.
            if (BotsSupport.manage.collectAsState().value && onOpenMyBots != null && p.id == BotsSupport.nest) {
                // The shortcut shows only when the manage flag is on, a handler was given and this
                // profile's id equals BotsSupport.nest.
                NestOpenCapsule(onOpenMyBots, Modifier.padding(horizontal = 16.dp).padding(top = 18.dp))
            }
            // "frozen" and "deleted" replace every button with a centred status line. Any other
            // status, including unknown ones, gets the buttons.
            when (p.status) {
                "frozen" -> StatusLine(stringResource(R.string.bot_frozen))
                "deleted" -> StatusLine(stringResource(R.string.bot_deleted))
                else -> {
                    // With a Mini App, "Open App" is the primary action and the button below
                    // turns secondary.
                    if (miniApp != null) {
                        val openAppLabel = stringResource(R.string.miniapp_open_app)
                        // Remembered on app and miniApp, so the click lambda stays the same object
                        // across recompositions until one of them changes.
                        val launchApp = remember(app, miniApp) { { openFromProfile(app, miniApp) } }
                        MiniAppCapsule(openAppLabel, launchApp,
                            Modifier.padding(horizontal = 16.dp).padding(top = 18.dp),
                            testTag = "bot.profile.openApp")
                    }
                    // "Restart" for a stopped bot that isn't ours, "Start" for a never-started
                    // one, "Write" otherwise.
                    val (label, tag) = when {
                        // Order decides the label. A stopped bot that the user doesn't own shows
                        // Restart even if it was never started. An owner's stopped bot falls
                        // through: for example, stopped=true, isOwner=true, started=false gives
                        // Start.
                        p.stopped && !p.isOwner -> stringResource(R.string.bot_restart) to "bot.profile.restart"
                        !p.started -> stringResource(R.string.bot_start) to "bot.profile.start"
                        else -> stringResource(R.string.bot_write) to "bot.profile.write"
                    }
                    // Top spacing is 10dp under the Open App capsule and 18dp when the button
                    // stands alone.
                    Box(Modifier.padding(horizontal = 16.dp).padding(top = if (miniApp != null) 10.dp else 18.dp).fillMaxWidth().height(50.dp).clip(CircleShape)
                        // Gold secondary when the gold pill owns primacy; accent primary otherwise.
                        .then(if (miniApp != null) Modifier.border(1.dp, c.chatsGold.copy(alpha = 0.6f), CircleShape) else Modifier.background(c.accentGradient))
                        .clickable(enabled = !restarting) {
                            // Tests the same conditions in the same order as the label choice, so
                            // the tap always matches the text. Clicks are disabled while
                            // restarting is true.
                            if (p.stopped && !p.isOwner) botProfileScreenRestart(scope, profileState, restartingState, app, context, onOpenChat)
                            else if (!p.started) openChat(scope, profileState, restartingState, context, onOpenChat, app, text = "/start")
                            else openChat(scope, profileState, restartingState, context, onOpenChat, app)
                        }
                        .testTag(tag),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While the shared busy flag is set, a small spinner replaces the label,
                        // in the text colour of the current style.
                        if (restarting) CircularProgressIndicator(Modifier.size(20.dp), color = if (miniApp != null) c.chatsGoldText else c.onAccent, strokeWidth = 2.dp)
                        else Text(label, color = if (miniApp != null) c.chatsGoldText else c.onAccent, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
            // Sound, Search, Share and More actions.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Sound and Search appear only when the bot has a chat id, Share only with a
                // username, and More always. Each card takes weight 1f, so between one and four
                // cards split the row width equally.
                p.chatId?.let { chatId ->
                    val isMuted = muted == true
                    // A mute flag that is still null counts as not muted, so the card offers Sound
                    // until the chat has loaded.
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
                        Modifier.weight(1f).testTag("bot.profile.share")) { botProfileShare(context, p) }
                }
                // The Box anchors the dropdown to the More card and takes the card's share of the
                // row.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ProfileActionCard(Icons.Filled.MoreHoriz, stringResource(R.string.profile_action_more),
                        Modifier.fillMaxWidth().testTag("bot.profile.more")) { showActions = true }
                    FalconMenu(
                        expanded = showActions,
                        onDismiss = { showActions = false },
                    ) {
                        // Receives the State holders instead of their values, so menu actions can
                        // close the menu and raise the dialog flags that this screen reads below.
                        botProfileMenuItems(p, onAddToChat, profileState, onManageBot, scope, app, context, onOpenChat, groupsState, actionsState, restartingState, clearState, stopConfirmState, reportState)
                    }
                }
            }
            // The bot's Mini Apps section.
            if (miniappsOn && p.status == "active") { MiniAppProfileSection(app, miniApp, p.miniApps()) }
            if (p.about.isNotBlank()) Section(stringResource(R.string.bot_about), p.about, "bot.profile.about")
            if (p.description.isNotBlank()) Section(stringResource(R.string.bot_description), p.description, "bot.profile.description")
            // Joins one line per command. For example, command "help" with description "Show help"
            // becomes "/help — Show help", and a blank description gives just "/help".
            if (p.commands.isNotEmpty()) Section(
                stringResource(R.string.bot_commands),
                p.commands.joinToString("\n") { "/${it.command}" + if (it.description.isNotBlank()) " — ${it.description}" else "" },
                "bot.profile.commands",
            )
            // Falls back to "@" plus the username when the display name is blank. A null username
            // then yields a bare "@".
            p.owner?.let { own ->
                Text(
                    stringResource(R.string.bot_author, own.displayName.ifBlank { "@${own.username.orEmpty()}" }),
                    color = c.textSecondary, style = TextStyle(fontSize = 14.sp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
            // The bot's declared privacy policy, shown when it has a policy URL.
            BotRules.profilePolicy(p.id, BotsSupport.nest, p.privacyPolicyUrl, p.privacyPolicyStandard)
                ?.takeIf { p.privacyPolicyUrl != null }
                ?.let { BotPolicyRow(it) }
            // Add the bot to one of the user's groups or channels.
            if (canAddToChats(p, groups) && onAddToChat != null) {
                // Duplicates the add entries of the More menu and uses the same canAddToChats
                // gate.
                SettingsGroup {
                    SettingsRow(stringResource(R.string.botg_profile_add_group), Icons.Filled.GroupAdd, c.accent,
                        Modifier.testTag("bot.profile.addGroup"), { pickGroup(onAddToChat, p) })
                    SettingsRow(stringResource(R.string.botg_profile_add_channel), Icons.Filled.Campaign, c.accent,
                        Modifier.testTag("bot.profile.addChannel"), { pickChannel(onAddToChat, p) }, null, false, false, false, false)
                }
            }
            SettingsGroup(footer = stringResource(R.string.bot_data_line)) {
                // The owner sees only Manage. A visitor of an active bot sees Restart or Stop,
                // plus Report. For a frozen or deleted bot, a visitor sees only Report.
                if (p.isOwner) SettingsRow(stringResource(R.string.bot_manage), Icons.Filled.Tune, c.accent, Modifier.testTag("bot.profile.manage"),
                    { botProfileScreenManage(onManageBot, scope, profileState, restartingState, context, app, onOpenChat) }, null, false, false, false, false)
                // Visitors of an active bot can stop it, or restart it once stopped.
                else if (p.status == "active") {
                    // Shares the restarting flag with the main button, so a restart from either
                    // control blocks the other.
                    if (p.stopped) SettingsRow(stringResource(R.string.bot_restart), Icons.Filled.PlayArrow, c.accent,
                        Modifier.testTag("bot.profile.restartRow"), { botProfileScreenRestart(scope, profileState, restartingState, app, context, onOpenChat) })
                    else SettingsRow(stringResource(R.string.bot_stop), Icons.Filled.Block, c.danger,
                        Modifier.testTag("bot.profile.stop"), { showStopConfirm = true }, null, true)
                }
                // Anyone but the owner can report the bot.
                if (!p.isOwner) SettingsRow(stringResource(R.string.bot_report), Icons.Filled.Flag, c.danger,
                    Modifier.testTag("bot.profile.report"), { showReport = true }, null, true, false, false, false)
            }
            // The flag is cleared before stop runs, so the dialog closes whether or not the call
            // succeeds.
            if (showStopConfirm) FalconAlert(
                title = stringResource(R.string.bot_stop_title),
                onDismiss = { showStopConfirm = false },
                modifier = Modifier.testTag("bot.stop.confirm"),
                message = stringResource(R.string.bot_stop_body, p.displayName),
                confirmLabel = stringResource(R.string.bot_stop_confirm),
                destructive = true,
                onConfirm = { showStopConfirm = false; stop(scope, profileState, app, context) },
            )
            // Raised from the More menu's clear item. Confirming closes the dialog, then starts
            // clearHistory.
            if (confirmClear) FalconAlert(
                title = stringResource(R.string.profile_clear_title),
                onDismiss = { confirmClear = false },
                message = stringResource(R.string.profile_clear_message),
                confirmLabel = stringResource(R.string.profile_clear_confirm),
                destructive = true,
                onConfirm = { confirmClear = false; clearHistory(scope, profileState, app, context) },
            )
            // Report the bot account.
            if (showReport) ReportSheet(
                app = app, userId = p.id, name = p.displayName,
                canBlock = !p.stopped, onDismiss = { showReport = false },
                onSent = { Notices.show(context.getString(R.string.profile_report_sent)) },
            )
        }
    }
}

private const val OPEN_SETTLE_MS = 1200L
private const val NEST_ANSWER_MS = 8000L

/** Unblocks the bot and, on success, opens its chat with "/start". */
private fun botProfileScreenRestart(
    scope: CoroutineScope,
    profile: MutableState<BotProfile?>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    onOpenChat: (String) -> Unit,
) {
    // Does nothing while no profile is loaded.
    val bot = profile.value ?: return
    // The flag is checked and set synchronously, before launching, so a second tap arriving before
    // the coroutine runs returns here.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Any exception from unblock counts as failure and shows the generic notice.
        val ok = runCatching { container.api.unblock(bot.id) }.isSuccess
        // Cleared before openChat, which receives the same flag and can set it again for its own
        // work.
        busy.value = false
        if (ok) {
            // Patches the local profile, so the main button switches to Write without a reload.
            profile.value = bot.copy(started = true, stopped = false)
            openChat(scope, profile, busy, context, onOpenChat, container, "/start")
        } else {
            Notices.show(context.getString(R.string.bot_failed))
        }
    }
}

/** Opens the personal chat with the management bot; with a manage handler and the manage flag on,
 * the bot id goes to that handler instead. */
private fun botProfileScreenManage(
    onManage: ((String) -> Unit)?,
    scope: CoroutineScope,
    profile: MutableState<BotProfile?>,
    busy: MutableState<Boolean>,
    context: Context,
    container: AppContainer,
    onOpenChat: (String) -> Unit,
) {
    val bot = profile.value ?: return
    // With the handler and the flag both on, this path skips the busy flag and any network call.
    if (onManage != null && BotsSupport.manage.value) { onManage(bot.id); return }
    // Uses a fixed id when BotsSupport.nestId is null.
    val management = BotsSupport.nestId ?: "b07b07b0-fb00-4000-8000-00000000b075"
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Any failure, including an exception from personalChat, becomes null and shows the notice
        // below.
        val chatId = runCatching { container.api.personalChat(management).id }.getOrNull()
        busy.value = false
        if (chatId == null) {
            Notices.show(context.getString(R.string.bot_failed))
        } else {
            // Launched on container.scope, not the screen's scope, so navigating away through
            // onOpenChat on the next line does not cancel it by cancelling the screen's scope.
            container.scope.launch { ManageBotDelay(container, chatId, bot, management) }
            onOpenChat(chatId)
        }
    }
}

/**
 * Builds the link from the username. Callers show Share only for a non-blank username.
 */
private fun botProfileShare(context: Context, bot: BotProfile) {
    shareText(context, "https://app.example/@" + bot.username)
}

/**
 * Emits the More menu entries. Each entry closes the menu by writing menuOpen. Stop, Clear and
 * Report only raise dialog flags, so their dialogs are drawn by the screen and stay up after the
 * menu closes.
 */
@Composable
private fun ColumnScope.botProfileMenuItems(
    bot: BotProfile,
    onAddBot: ((String, String) -> Unit)?,
    profile: MutableState<BotProfile?>,
    onManage: ((String) -> Unit)?,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    onOpenChat: (String) -> Unit,
    groupsOn: State<Boolean>,
    menuOpen: MutableState<Boolean>,
    working: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>,
    confirmStop: MutableState<Boolean>,
    confirmReport: MutableState<Boolean>,
) {
    // Same gate as the settings rows, read from the State at composition time.
    if (canAddToChats(bot, groupsOn.value) && onAddBot != null) {
        FalconMenuItem(stringResource(R.string.botg_profile_add_group), Icons.Filled.GroupAdd, {
            onAddBot(bot.id, "group")
            menuOpen.value = false
        })
        FalconMenuItem(stringResource(R.string.botg_profile_add_channel), Icons.Filled.Campaign, {
            onAddBot(bot.id, "channel")
            menuOpen.value = false
        })
    }
    if (bot.isOwner) {
        FalconMenuItem(stringResource(R.string.bot_manage), Icons.Filled.Tune, {
            menuOpen.value = false
            // The menu closes before manage runs, so it is gone even when manage navigates or
            // returns early.
            botProfileScreenManage(onManage, scope, profile, working, context, container, onOpenChat)
        })
    }
    if (bot.chatId != null) {
        // Clearing needs a chat, so bots without a chat id get no entry.
        FalconMenuItem(stringResource(R.string.profile_menu_clear), Icons.Filled.CleaningServices, { menuOpen.value = false; confirmClear.value = true }, destructive = true)
    }
    if (!bot.isOwner) {
        // The menu offers only Stop, for an active bot that isn't stopped. Restart is reachable
        // from the settings row and the main button.
        if (bot.status == "active" && !bot.stopped) {
            FalconMenuItem(stringResource(R.string.bot_stop), Icons.Filled.Block, { menuOpen.value = false; confirmStop.value = true }, destructive = true)
        }
        FalconMenuItem(stringResource(R.string.bot_report), Icons.Filled.Flag, { menuOpen.value = false; confirmReport.value = true }, destructive = true)
    }
}

/** "Add to group…" tapped: dismiss, then open the add-to-group flow. */
private fun pickGroupAndClose(
    dismiss: MutableState<Boolean>,
    pick: (String, String) -> Unit,
    profile: BotProfile,
) {
    dismiss.value = false
    pick(profile.id, "group")
}

/** Channel counterpart of [pickGroupAndClose]. */
private fun pickChannelAndClose(
    dismiss: MutableState<Boolean>,
    pick: (String, String) -> Unit,
    profile: BotProfile,
) {
    dismiss.value = false
    pick(profile.id, "channel")
}

/** "Add to group…" button tapped: open the add-to-group flow. */
internal fun pickGroup(pick: (String, String) -> Unit, profile: BotProfile) =
    pick(profile.id, "group")

/** "Add to channel…" button tapped — see [pickGroup]. */
internal fun pickChannel(pick: (String, String) -> Unit, profile: BotProfile) =
    pick(profile.id, "channel")

// ── Privacy policy ─────────────────────────
@Composable
private fun BotPolicyRow(policy: BotProfilePolicy) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // A standard policy shows the standard label; otherwise the policy URL's host
    // (or the whole URL when no host can be read) is shown. Tapping opens the URL.
    val host = if (policy.standard) {
        // A standard policy shows this fixed label and never shows the URL.
        stringResource(R.string.p4_privacy_standard)
    } else {
        // When BotRules.policyHost returns null, the raw URL text is shown instead.
        BotRules.policyHost(policy.url) ?: policy.url
    }
    SettingsGroup {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { openMiniAppExternal(context, policy.url) }
                .padding(horizontal = 16.dp, vertical = 11.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("bot.profile.privacy"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Decorative: the merged texts carry the meaning, so the icon has no description.
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.accent,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.p4_privacy_policy),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp),
                )
                // One line only, so a long URL shown as the fallback is cut off instead of
                // wrapping.
                Text(
                    host,
                    color = colors.textSecondary,
                    maxLines = 1,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
        }
    }
}

/**
 * Full-width gradient pill that calls onOpen. The label resource serves as both the click label
 * and the content description, so screen readers announce it instead of the visible text.
 */
@Composable
internal fun NestOpenCapsule(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val label = stringResource(R.string.p4_nest_open_a11y)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CircleShape)
            .background(colors.accentGradient)
            .clickable(onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = label }
            .testTag("nest.open"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.p4_nest_open),
            color = colors.onAccent,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Pure add-to-group gate. */
internal fun canAddToChats(bot: BotProfile, groupsOn: Boolean): Boolean =
    groupsOn && bot.status == "active" && bot.canJoinGroups

/**
 * Titled text block. The tag lets each section be found on its own.
 */
@Composable
private fun Section(title: String, body: String, tag: String) {
    val colors = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title.uppercase(),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, letterSpacing = 0.2.sp),
        )
        Text(
            text = body,
            color = colors.textPrimary,
            style = TextStyle(fontSize = 16.sp),
        )
    }
}

/**
 * Centred secondary-colour line that stands in for the action buttons on frozen or deleted bots.
 */
@Composable
private fun StatusLine(text: String) {
    val colors = Falcon.colors
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        style = TextStyle(fontSize = 14.sp),
    )
}
