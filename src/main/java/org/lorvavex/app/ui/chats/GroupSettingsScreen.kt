/*
 * Shows the settings of one group or channel chat and lets the user change it through `app.api`.
 * `GroupSettingsScreen` keeps all of its state in remembered Compose variables. It fetches the
 * chat with `reload()` on every resume and on every `ChatChanged` socket event for this id. Most
 * edits run in the screen's coroutine scope, call the API, and then either reload and often call
 * `onChanged()`, or show a generic error toast. Admin rights come from the caller's own entry in
 * the loaded member list, which is why `myId` must be set before `isAdmin` means anything. The
 * private composables draw the access toggles, the member rows, the auto-delete picker and the
 * debounced add-members search, and report back only through callbacks; `renameInCache` patches
 * the locally cached chat list.
 */
package org.lorvavex.app.ui.chats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.updateChatAccess
import org.lorvavex.app.data.removeChatBot
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.canAddBots
import org.lorvavex.app.data.botEntry
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.data.showsChannelBots
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.AvatarKind
import org.lorvavex.app.ui.common.AvatarPickerSheet
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.settings.SettingsSection
import org.lorvavex.app.ui.settings.SettingsTint
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HowToReg
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.settings.SettingsDivider
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.ui.bots.BotBadge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.foundation.Image
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.delay
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.addableUsers
import org.lorvavex.app.design.FalconIcons
import org.lorvavex.app.design.FalconSpace
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.InputField
import org.lorvavex.app.design.PrimaryButton
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.text

const val SEARCH_MIN = 2

// Choices of the auto-delete timer in seconds: off, a day, a week, a month.

// Settings of a group or channel: header, sections, member list and the dialogs around them.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GroupSettingsScreen(
    app: AppContainer,
    chatId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onChanged: () -> Unit = {},
    onSharedMedia: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenBotRights: (String) -> Unit = {},
    onOpenLinks: (() -> Unit)? = null,
    onOpenRequests: (() -> Unit)? = null,
) {
    // The feature flags are collected as Compose state, so a later refresh of `ChannelsFeature` or
    // `JoinRequestCounters` recomposes the screen and shows or hides the matching rows.
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val invitesOn by ChannelsFeature.invites2.collectAsState()
    val joinRequestsOn by ChannelsFeature.joinreq1.collectAsState()
    val protectOn by ChannelsFeature.protect1.collectAsState()
    val requestCounts by JoinRequestCounters.counts.collectAsState()
    // Holds the tag of the access toggle whose request is running, either "joinreq" or "protect".
    // While it is non-null, both switches in `GroupAccessSections` are disabled, so the two
    // toggles never send requests at the same time.
    var accessBusy by remember { mutableStateOf<String?>(null) }
    // Refreshes the channel feature flags once per `app`. `runCatching` swallows any failure, and
    // the flows then keep whatever values they already held.
    LaunchedEffect(app) {
        runCatching { ChannelsFeature.refresh(app.api, app.tokens.currentUserId()) }
    }
    // Same pattern for bot support: the flag is read as state, and a failed refresh is ignored.
    val botsEnabled by BotsSupport.groups.collectAsState()
    LaunchedEffect(app) {
        runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
    }
    var showBotSearch by remember { mutableStateOf(false) }
    // Stays null until the first successful `reload()`. While it is null, the body shows a spinner
    // or the load error instead of the settings.
    var chat by remember { mutableStateOf<Chat?>(null) }
    // The type read from the local chat cache, used only for the title and the channel/group
    // wording until the real chat arrives.
    var cachedType by remember { mutableStateOf<String?>(null) }
    // Until the chat is loaded, the cached copy tells whether this is a channel or a group.
    LaunchedEffect(chatId) {
        // If the network load has already filled `chat`, the cache lookup is skipped because its
        // type would be ignored anyway.
        if (chat != null) return@LaunchedEffect
        // A cache read failure or a chat missing from the cache leaves `cachedType` null, so the
        // top bar title stays empty until the chat loads.
        cachedType = runCatching { app.cache.loadChats() }.getOrNull()
            ?.firstOrNull { it.id == chatId }?.type
    }
    // Filled inside `reload()` before the chat request. If no current user id exists it stays
    // empty, and the admin check then looks for a member with an empty id.
    var myId by remember { mutableStateOf("") }
    // Edit buffer of the rename dialog. Every successful reload overwrites it with the server
    // name, and dismissing the dialog resets it to the loaded name.
    var name by remember { mutableStateOf("") }
    var showRename by remember { mutableStateOf(false) }
    var showAddMembers by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }
    // A non-null member opens the removal confirmation for that member. Clearing it closes the
    // dialog.
    var memberToRemove by remember { mutableStateOf<ChatMember?>(null) }
    var showAutoDelete by remember { mutableStateOf(false) }
    // An auto-delete interval, in seconds, that was picked and still awaits confirmation in its
    // own dialog.
    var pendingAutoDelete by remember { mutableStateOf<Int?>(null) }
    // An error message shown only when the very first load failed. A failed reload after a
    // successful one keeps the old chat on screen without a message.
    var loadFailed by remember { mutableStateOf<String?>(null) }
    // Saved with `rememberSaveable`, unlike the other flags, so an open avatar picker survives a
    // configuration change.
    var showAvatarPicker by rememberSaveable { mutableStateOf(false) }
    // True while an avatar upload or removal is running. It disables the avatar click and draws a
    // dimmed spinner over the avatar.
    var avatarBusy by remember { mutableStateOf(false) }

    fun showError() {
        Toast.makeText(context, R.string.error_generic, Toast.LENGTH_SHORT).show()
    }

    // Fetches the chat and publishes it to the state above. `myId` is assigned inside the same
    // `runCatching`, so an exception from reading the user id counts as a load failure too. On
    // success the chat, the name buffer and the error are replaced together. On failure only a
    // first load reports an error; a later failure keeps the last chat.
    suspend fun reload() {
        runCatching {
            myId = app.tokens.currentUserId().orEmpty()
            app.api.getChat(chatId)
        }.onSuccess { loaded ->
            chat = loaded
            name = loaded.name.orEmpty()
            loadFailed = null
        }.onFailure {
            // The `chat == null` check means a background reload triggered by a socket event or a
            // resume never replaces loaded content with an error screen.
            if (chat == null) loadFailed = context.getString(R.string.group_load_failed)
        }
    }

    // Sends the new timer and reloads so the sheet's check mark follows the server value. A
    // failure shows the toast and leaves the chat as it was.
    suspend fun applyAutoDelete(seconds: Int) {
        runCatching { app.api.setAutoDelete(chatId, seconds) }
            .onSuccess { reload() }
            .onFailure { showError() }
    }

    // Runs on every resume of the lifecycle, so coming back from a profile, the links screen or
    // bot rights shows fresh data. The reload is launched in the screen scope rather than tied to
    // the resume, and there is nothing to undo on pause.
    LifecycleResumeEffect(chatId) {
        scope.launch { reload() }
        onPauseOrDispose { }
    }
    // Reload whenever the socket reports a change to this chat.
    LaunchedEffect(chatId) {
        // The collector lives while the composition keeps this `chatId`. Events for other chats
        // are ignored. `reload()` runs inside the collector, so matching events are handled one
        // after another.
        app.socket.events.collect { event ->
            if ((event as? SocketEvent.ChatChanged)?.chatId == chatId) reload()
        }
    }

    // Copied into a local value so the branches below can smart-cast it to non-null.
    val current = chat
    // The caller counts as admin only if their own member entry has the role string "admin". With
    // no chat or no matching member, the result is false.
    val isAdmin = current?.members?.firstOrNull { it.userId == myId }?.role == "admin"
    // The loaded type wins over the cached one. If both are null, the title renders as an empty
    // string.
    val type = current?.type ?: cachedType
    val isChannel = type == "channel"

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .semantics { testTagsAsResourceId = true }
            .testTag("group.settings")
    ) {
        FalconTopBar(
            onBack,
            title = {
                Text(
                    if (type == null) ""
                    else stringResource(
                        if (isChannel) R.string.group_title_channel else R.string.group_title_group
                    ),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
            },
        )
        // Before the first load, the whole body is either a spinner or, once `loadFailed` is set,
        // the message with a retry button.
        if (current == null) {
            Box(
                Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Read into a local so the non-null text can be passed to `Text` after the check.
                val error = loadFailed
                if (error == null) {
                    CircularProgressIndicator(color = colors.accent)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error, color = colors.textSecondary)
                        Spacer(Modifier.height(8.dp))
                        // Clearing the error first brings the spinner back during the retry.
                        // `reload()` sets the message again if the chat is still missing after
                        // another failure.
                        TextButton(onClick = {
                            loadFailed = null
                            scope.launch { reload() }
                        }) {
                            Text(stringResource(R.string.action_retry), color = colors.accent)
                        }
                    }
                }
            }
        } else {
            // Channels show a subscriber count and groups a people count. Each comes from its own
            // helper for the loaded chat.
            val count = if (isChannel) channelSubscriberCount(current) else chatPeopleCount(current)
            // When this is false, the section below shows only a count row instead of the member
            // list.
            val showsList = showsMemberList(current)
            val canAdd = canAddPeople(current, isAdmin)
            // Sorting is remembered per member list, so it reruns only when a reload brings a
            // `members` value that is not equal to the previous one.
            val sorted = remember(current.members) { sortedMembers(current.members) }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Spacer(Modifier.height(4.dp))
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only admins of a group can change the avatar; a channel's avatar is never
                    // tappable here.
                    val canEditAvatar = isAdmin && !isChannel
                    // The circle clip comes before `clickable`, so the touch ripple and the hit
                    // area follow the round avatar. Without edit rights, the plain modifier adds
                    // no click or test tag.
                    Box(
                        Modifier.size(92.dp).then(
                            if (canEditAvatar) {
                                Modifier
                                    .clip(CircleShape)
                                    .clickable(enabled = !avatarBusy, role = Role.Button) {
                                        showAvatarPicker = true
                                    }
                                    .testTag("group.avatar")
                            } else {
                                Modifier
                            }
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Avatar(current.id, current.name ?: "", current.avatar, 92.dp)
                        // The overlay fills the 92 dp box and shows a 26 dp spinner while
                        // `avatarBusy` is true.
                        if (avatarBusy) {
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    Modifier.size(26.dp),
                                    color = colors.accentLight,
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        current.name ?: "",
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // `count` is passed twice: first to select the plural form, then as the number
                    // formatted into the string. For example, 1 selects the singular form and
                    // prints "1".
                    Text(
                        pluralStringResource(
                            if (isChannel) R.plurals.plural_subscribers else R.plurals.members_count,
                            count,
                            count,
                        ),
                        color = colors.textSecondary,
                        style = TextStyle(fontSize = 14.sp),
                    )
                }
                // Non-admins get a footer from the `group_admin_only_*` strings, picked by chat
                // type; admins get none.
                SettingsSection(
                    footer = if (isAdmin) null
                    else stringResource(
                        if (isChannel) R.string.group_admin_only_channel else R.string.group_admin_only_group
                    ),
                ) {
                    // Opening the rename dialog first copies the loaded name into the buffer, so
                    // an edit that was abandoned earlier never reappears.
                    if (isAdmin) {
                        SettingsRow(
                            title = stringResource(R.string.group_rename),
                            icon = Icons.Default.Edit,
                            tint = SettingsTint.account,
                            onClick = {
                                name = current.name.orEmpty()
                                showRename = true
                            },
                        )
                    }
                    SettingsRow(
                        title = stringResource(R.string.group_shared_media),
                        icon = Icons.Default.PhotoLibrary,
                        tint = SettingsTint.account,
                        onClick = onSharedMedia,
                    )
                    // The links row needs three things at once: admin rights, the invites flag,
                    // and a links callback from the caller.
                    if (isAdmin && invitesOn && onOpenLinks != null) {
                        SettingsRow(
                            title = stringResource(
                                if (isChannel) R.string.group_links_channel else R.string.group_links_group
                            ),
                            icon = Icons.Default.Link,
                            tint = SettingsTint.account,
                            onClick = onOpenLinks,
                        )
                    }
                    if (isAdmin) {
                        SettingsRow(
                            title = stringResource(R.string.group_autodelete_title),
                            icon = Icons.Default.Timer,
                            tint = SettingsTint.account,
                            onClick = { showAutoDelete = true },
                        )
                    }
                }
                // The join-request and content-protection sections exist only for group admins.
                // The pending count falls back to 0 when the counters have no entry for this chat.
                if (!isChannel && isAdmin) {
                    GroupAccessSections(
                        current,
                        joinRequestsOn,
                        protectOn,
                        requestCounts[chatId] ?: 0,
                        accessBusy,
                        { on ->
                            scope.launch {
                                // The busy tag is set before the request and cleared after it,
                                // whether it fails or succeeds. On success it is cleared only once
                                // the reload finishes, so the switches stay disabled until they
                                // show the server state.
                                accessBusy = "joinreq"
                                runCatching { app.api.updateChatAccess(chatId, joinByRequest = on) }
                                    .onSuccess { reload() }
                                    .onFailure { showError() }
                                accessBusy = null
                            }
                        },
                        { on ->
                            scope.launch {
                                // Same sequence for content protection, using the "protect" tag.
                                accessBusy = "protect"
                                runCatching { app.api.updateChatAccess(chatId, protectContent = on) }
                                    .onSuccess { reload() }
                                    .onFailure { showError() }
                                accessBusy = null
                            }
                        },
                        onOpenRequests,
                    )
                }
                if (showsList) {
                    SettingsSection(
                        stringResource(
                            if (isChannel) R.string.group_subscribers_section else R.string.group_members_section
                        ),
                    ) {
                        // `canAddPeople` decides from the chat and admin status whether the add
                        // row appears. The row's label follows the chat type.
                        if (canAdd) {
                            SettingsRow(
                                title = stringResource(
                                    if (isChannel) R.string.group_add_subscribers
                                    else R.string.group_add_members
                                ),
                                icon = Icons.Default.PersonAdd,
                                tint = SettingsTint.account,
                                modifier = Modifier.testTag("group.members.add"),
                                onClick = { showAddMembers = true },
                            )
                        }
                        // Adding a bot is offered only to admins of a group, and only while bot
                        // support is on.
                        if (isAdmin && botsEnabled && !isChannel) {
                            SettingsRow(
                                title = stringResource(R.string.botg_add),
                                icon = Icons.Default.SmartToy,
                                tint = SettingsTint.account,
                                onClick = { showBotSearch = true },
                            )
                        }
                        // Rows follow the remembered sorted order. A tap on a bot account opens
                        // bot rights when bots are enabled, and any other tap opens the profile.
                        sorted.forEach { member ->
                            MemberRow(
                                member = member,
                                isMe = member.userId == myId,
                                amAdmin = isAdmin,
                                onOpen = {
                                    if (botsEnabled && member.user.accountKind == "bot") {
                                        onOpenBotRights(member.userId)
                                    } else {
                                        onOpenProfile(member.userId)
                                    }
                                },
                                onRemove = { memberToRemove = member },
                                isBot = botsEnabled && member.user.accountKind == "bot",
                                botEntry = current.botEntry(member.userId),
                            )
                        }
                    }
                } else {
                    // When no member list is shown, a single count row without a click action
                    // appears in the subscribers section.
                    SettingsSection(stringResource(R.string.group_subscribers_section)) {
                        SettingsRow(
                            pluralStringResource(R.plurals.plural_subscribers, count, count),
                            Icons.Default.Groups,
                            SettingsTint.account,
                        )
                    }
                }
                // Whether the channel bots section appears, and whether it offers an add action,
                // are both decided by helpers from the chat, admin status and the bots flag.
                if (showsChannelBots(current, isAdmin, botsEnabled)) {
                    ChannelBotsSection(
                        current.bots,
                        canAddBots(current, isAdmin, botsEnabled),
                        { showBotSearch = true },
                    ) { onOpenBotRights(it.id) }
                }
                // Leaving is offered to everyone. The row only opens a confirmation; the request
                // itself is sent from the dialog.
                SettingsSection {
                    SettingsRow(
                        title = stringResource(
                            if (isChannel) R.string.group_leave_channel else R.string.group_leave_group
                        ),
                        icon = Icons.AutoMirrored.Filled.Logout,
                        tint = SettingsTint.danger,
                        destructive = true,
                        onClick = { showLeave = true },
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The picker is told whether the chat currently has a non-blank avatar. Picking and removing
    // both go through the API from here.
    if (showAvatarPicker) {
        AvatarPickerSheet(
            AvatarKind.Group,
            !chat?.avatar.isNullOrBlank(),
            onPicked = { file ->
                scope.launch {
                    // The busy flag covers the request and, on success, the reload and
                    // `onChanged()`. It is cleared on either outcome so the avatar becomes
                    // tappable again.
                    avatarBusy = true
                    runCatching { app.api.uploadGroupAvatar(chatId, file) }
                        .onSuccess {
                            reload()
                            onChanged()
                        }
                        .onFailure { showError() }
                    avatarBusy = false
                }
            },
            onRemove = {
                scope.launch {
                    // Removal follows the same busy, request, reload and notify sequence as an
                    // upload.
                    avatarBusy = true
                    runCatching { app.api.removeGroupAvatar(chatId) }
                        .onSuccess {
                            reload()
                            onChanged()
                        }
                        .onFailure { showError() }
                    avatarBusy = false
                }
            },
            onClose = { showAvatarPicker = false },
        )
    }

    // Confirming trims the text and closes the dialog before the request starts. Dismissing
    // restores the buffer to the loaded name.
    if (showRename) {
        AlertDialog(
            onDismissRequest = {
                showRename = false
                name = current?.name.orEmpty()
            },
            confirmButton = {
                TextButton(onClick = {
                    val newName = name.trim()
                    showRename = false
                    scope.launch {
                        // On success the screen reloads and `onChanged()` lets the caller refresh
                        // its own copy. A failure shows the toast and leaves the old name loaded.
                        runCatching { app.api.renameChat(chatId, newName) }
                            .onSuccess {
                                reload()
                                onChanged()
                            }
                            .onFailure { showError() }
                    }
                }) {
                    Text(stringResource(R.string.action_save), color = colors.accent)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showRename = false
                    name = current?.name.orEmpty()
                }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.group_rename_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                )
            },
            containerColor = colors.surfaceSecondary,
        )
    }

    // The dialog closes as soon as removal is confirmed. `isBot` is computed once to choose the
    // bot or member wording of the title, text and button.
    memberToRemove?.let { member ->
        val isBot = botsEnabled && member.user.accountKind == "bot"
        AlertDialog(
            onDismissRequest = { memberToRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    memberToRemove = null
                    scope.launch {
                        // Bot accounts are removed with `removeChatBot` and everyone else with
                        // `removeMember`. Either way, success reloads and notifies the caller.
                        runCatching {
                            if (botsEnabled && member.user.accountKind == "bot") {
                                app.api.removeChatBot(chatId, member.userId)
                            } else {
                                app.api.removeMember(chatId, member.userId)
                            }
                        }.onSuccess {
                            reload()
                            onChanged()
                        }.onFailure { showError() }
                    }
                }) {
                    Text(
                        stringResource(if (isBot) R.string.botg_remove else R.string.action_delete),
                        color = colors.danger,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { memberToRemove = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(stringResource(if (isBot) R.string.botg_remove_q else R.string.group_remove_title))
            },
            text = {
                Text(
                    stringResource(
                        if (isBot) R.string.botg_remove_text else R.string.group_remove_text,
                        member.user.displayName,
                    )
                )
            },
            containerColor = colors.surfaceSecondary,
        )
    }

    // Only a successful leave calls `onLeft()`; no reload follows. A failure shows the toast and
    // stays on this screen.
    if (showLeave) {
        AlertDialog(
            onDismissRequest = { showLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    showLeave = false
                    scope.launch {
                        runCatching { app.api.leaveChat(chatId) }
                            .onSuccess { onLeft() }
                            .onFailure { showError() }
                    }
                }) {
                    Text(
                        stringResource(
                            if (isChannel) R.string.group_leave_channel else R.string.group_leave_group
                        ),
                        color = colors.danger,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeave = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(
                    stringResource(
                        if (isChannel) R.string.group_leave_channel_q else R.string.group_leave_group_q
                    )
                )
            },
            text = { Text(stringResource(R.string.group_leave_text)) },
            containerColor = colors.surfaceSecondary,
        )
    }

    // The sheet marks the current timer, or 0 when no chat is loaded.
    if (showAutoDelete) {
        AutoDeleteSheet(
            current?.autoDeleteSeconds ?: 0,
            { showAutoDelete = false },
        ) { seconds ->
            showAutoDelete = false
            // Turning the timer on or changing it asks for confirmation first.
            if (seconds != 0 && seconds != current?.autoDeleteSeconds) {
                // Choosing a new non-zero value needs confirmation: with the timer at 0, picking
                // 86400 goes to `pendingAutoDelete`. Picking 0, or the value already set, is
                // applied at once.
                pendingAutoDelete = seconds
            } else {
                scope.launch { applyAutoDelete(seconds) }
            }
        }
    }

    // The confirmation text formats the chosen interval with `autoDeleteSpan`. Confirming clears
    // the pending value and then applies it.
    pendingAutoDelete?.let { seconds ->
        AlertDialog(
            onDismissRequest = { pendingAutoDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingAutoDelete = null
                    scope.launch { applyAutoDelete(seconds) }
                }) {
                    Text(stringResource(R.string.group_autodelete_confirm_action), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAutoDelete = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.group_autodelete_confirm_title)) },
            text = {
                Text(stringResource(R.string.group_autodelete_confirm_text, autoDeleteSpan(context, seconds)))
            },
            containerColor = colors.surfaceSecondary,
        )
    }

    // Member ids and channel bot ids are merged into one set and passed to the bot search as
    // existing ids.
    if (showBotSearch) {
        val existing = (
            current?.members?.map { it.userId }.orEmpty() +
                current?.bots?.map { it.id }.orEmpty()
            ).toSet()
        // Picking a bot does not add it here. It closes the sheet and opens the bot rights screen
        // for that id.
        BotSearchSheet(app, existing, { showBotSearch = false }) { bot ->
            showBotSearch = false
            onOpenBotRights(bot.id)
        }
    }

    // Current member ids are passed as the exclusion set, so the search does not offer them again.
    // The bots flag and the bot callback let the sheet route a picked bot to bot rights instead.
    if (showAddMembers) {
        AddMembersSheet(
            app,
            stringResource(R.string.group_add_members),
            current?.members?.map { it.userId }?.toSet() ?: emptySet(),
            { showAddMembers = false },
            { ids ->
                showAddMembers = false
                scope.launch {
                    // The sheet is already closed when the request starts. Success reloads and
                    // notifies the caller; failure shows the toast.
                    runCatching { app.api.addMembers(chatId, ids) }
                        .onSuccess {
                            reload()
                            onChanged()
                        }
                        .onFailure { showError() }
                }
            },
            botsEnabled,
            { id ->
                showAddMembers = false
                // A bot picked in the add sheet closes the sheet and opens its bot rights screen.
                onOpenBotRights(id)
            },
        )
    }
}

// Persists a chat rename into the locally cached chat list, if the chat is cached.
internal suspend fun renameInCache(app: AppContainer, chatId: String, name: String) {
    // Reads the whole cached chat list. Both early returns below avoid rewriting the cache when
    // there is nothing to change.
    val current = app.cache.loadChats()
    if (current.isEmpty()) return
    // A chat that is not cached is left uncached; this function never inserts a new entry.
    if (current.none { it.id == chatId }) return
    // Every entry with a matching id gets a copy with the new name. All other entries are written
    // back unchanged.
    app.cache.saveChats(current.map { if (it.id == chatId) it.copy(name = name) else it })
}

/**
 * Draws the group's access sections: a join-by-request switch with an optional link to pending
 * requests, and a content-protection switch. Each section appears only when its feature flag is
 * passed as true. Switch changes go straight to `onRequests` and `onProtect`, and `busy` disables
 * both switches while either request runs.
 */
@Composable
private fun GroupAccessSections(
    chat: Chat,
    requestsShown: Boolean,
    protectShown: Boolean,
    pending: Int,
    busy: String?,
    onRequests: (Boolean) -> Unit,
    onProtect: (Boolean) -> Unit,
    onOpenRequests: (() -> Unit)?,
) {
    // Without the join-requests flag, neither the switch nor the pending-requests link is drawn.
    if (requestsShown) {
        SettingsSection(
            header = stringResource(R.string.joinreq_section_joining),
            footer = stringResource(R.string.joinreq_toggle_note_group),
        ) {
            SettingsRow(
                stringResource(R.string.joinreq_title), Icons.Default.HowToReg, SettingsTint.account,
                trailing = RowTrailing.Custom {
                    // Disabled while an operation is in progress.
                    FalconSwitch(chat.joinByRequest, onRequests,
                        Modifier.testTag("group.requestsToggle"),
                        enabled = busy == null)
                },
            )
            // Entry to the pending-requests screen; the badge shows the pending count.
            if (onOpenRequests != null && showsRequestsEntry(
                    RequestsEntry.GroupSettings,
                    feature = true,
                    admin = true,
                    pending = pending,
                    joinByRequest = chat.joinByRequest,
                )
            ) {
                // This composable is only called for admins with the feature flag on, which is why
                // `feature` and `admin` are passed as true. A caller without a requests callback
                // never gets the link.
                SettingsDivider()
                // The pending count is shown as the row's value text, for example "3" when three
                // requests wait.
                SettingsRow(
                    stringResource(R.string.joinreq_title), Icons.Default.PersonAdd, SettingsTint.account,
                    onClick = onOpenRequests,
                    value = pending.toString(),
                    modifier = Modifier.testTag("group.requests"),
                )
            }
        }
    }

    // The footer changes with the current server state: `protect_on_group` while protection is on,
    // `protect_off_group` while it is off.
    if (protectShown) {
        SettingsSection(
            header = stringResource(R.string.protect_section),
            footer = stringResource(
                if (chat.protectContent) R.string.protect_on_group else R.string.protect_off_group
            ),
        ) {
            SettingsRow(
                stringResource(R.string.protect_toggle), Icons.Default.Block, SettingsTint.privacy,
                trailing = RowTrailing.Custom {
                    // The protection switch shares the same busy flag as the join-request switch.
                    FalconSwitch(chat.protectContent, onProtect,
                        Modifier.testTag("group.protect"), enabled = busy == null)
                },
            )
        }
    }
}

// Draws a single member row: avatar, name, optional bot details, and an optional remove control.

@Composable
private fun MemberRow(
    member: ChatMember, amAdmin: Boolean, isMe: Boolean,
    onOpen: () -> Unit, onRemove: () -> Unit,
    isBot: Boolean = false, botEntry: ChatBotEntry? = null,
) {
    // Draws one member as a clickable row with an avatar, a name, an optional role or bot line,
    // and a remove button for admins.
    val colors = Falcon.colors
    // The row pads only its start. The trailing remove box or spacer supplies the right edge. Bot
    // rows get a test tag that includes the bot's username.
    Row(
        modifier             = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp)
            .then(if (isBot) Modifier.testTag("group.member.bot.${member.user.username}") else Modifier),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Bots never show a presence dot, even if their user record says online.
        Avatar(member.userId, member.user.displayName, member.user.avatar,
            size = 40.dp, isOnline = member.user.isOnline && !isBot, showsPresence = !isBot)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The caller's own row formats the display name into `group_member_you`. Long
                // names are cut to one line with an ellipsis so a bot badge still fits.
                val name = if (isMe) stringResource(R.string.group_member_you, member.user.displayName)
                           else member.user.displayName
                Text(name, color = colors.textPrimary, style = TextStyle(fontSize = 16.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (isBot) BotBadge()
            }
            // Bot details take precedence over the admin label. A bot with admin rights gets the
            // accent color, and other bots get the secondary text color.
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
        // Admins get a 48 dp remove target on every row except their own. Everyone else gets a 16
        // dp spacer, so names keep the same right margin.
        if (amAdmin && !isMe) {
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
            Spacer(Modifier.width(16.dp))
        }
    }
}

// Auto-delete intervals offered in the picker, in seconds.

@Composable
private fun AutoDeleteSheet(
    chosen: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Shows the auto-delete choices as tappable rows in a bottom sheet and checks the row equal to
    // `chosen`. A tap only reports the value; closing the sheet and applying the value are left to
    // the caller.
    val colors = Falcon.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surfaceSecondary) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(
                stringResource(R.string.group_disappearing),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(R.string.group_autodelete_hint),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp),
            )
            // One row per entry of `autoDeleteSteps`, labelled by `autoDeleteTitle`. A `chosen`
            // value that matches no step leaves every row unchecked.
            for (s in autoDeleteSteps) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onPick(s) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(autoDeleteTitle(s), modifier = Modifier.weight(1f), color = colors.textPrimary, style = TextStyle(fontSize = 16.sp))
                    if (s == chosen) {
                        Icon(Icons.Default.Check, null, Modifier.size(20.dp), tint = colors.accent)
                    }
                }
            }
        }
    }
}

/**
 * A bottom sheet for finding users and collecting a selection. A debounced effect searches by the
 * query, drops users in `exclude` through `addableUsers`, and stores the results.
 * `addMembersContent` draws either the failure or the result list. The add button hands the
 * selected ids to `onAdd`.
 */
@Composable
private fun AddMembersSheet(
    app: AppContainer,
    title: String,
    exclude: Set<String>,
    onDismiss: () -> Unit,
    onAdd: (List<String>) -> Unit,
    /** Passed to [addableUsers] when filtering the search results. */
    groupsOn: Boolean = false,
    onPickBot: (chatId: String) -> Unit = {},
) {
    // The search state lives only as long as the sheet is shown, because the caller removes the
    // sheet from composition when it closes.
    val c = Falcon.colors
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    // The selection is never pruned when results change, so ids picked from an earlier query are
    // still sent when Add is pressed.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var searchFailed by remember { mutableStateOf<String?>(null) }
    // Bumped to re-fire the search effect for a manual retry of a failed search.
    var searchEpoch by remember { mutableIntStateOf(0) }
    // Debounce, then search and keep only the addable users.
    LaunchedEffect(query, searchEpoch) {
        // The query is trimmed before the length check, so surrounding spaces neither start a
        // search nor reach the API.
        val q = query.trim()
        // Each new query or retry clears the previous failure first, so the result list is shown
        // again while the new search runs.
        searchFailed = null
        // Under 2 characters the results are cleared and no request is made. For example, "a"
        // shows nothing, while "ab" triggers a search after the pause.
        if (q.length < 2) { results = emptyList(); return@LaunchedEffect }
        // Each change of `query` restarts this effect and cancels the pending delay, so only a 300
        // ms pause in typing reaches the API.
        delay(300)
        val outcome = runCatching { app.api.searchUsers(q) }
        // `addableUsers` filters the found users against `exclude` and the `groupsOn` flag before
        // they are shown.
        outcome.onSuccess { results = addableUsers(it, exclude, groupsOn) }
            .onFailure {
                // On failure the old results are cleared and a message is built from the error,
                // with `group_search_failed` as the fallback text.
                results = emptyList()
                searchFailed = Failure(it, R.string.group_search_failed).text(ctx)
            }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surfaceSecondary) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = FalconSpace.x5, vertical = FalconSpace.x2),
            verticalArrangement = Arrangement.spacedBy(FalconSpace.x3),
        ) {
            Text(title, color = c.textPrimary, style = FalconType.title.copy(fontWeight = FontWeight.Bold))
            // Each keystroke updates `query`, which restarts the search effect above.
            InputField(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.group_search_members),
                leading = { Image(FalconIcons.Search, stringResource(R.string.cd_search), Modifier.size(18.dp)) },
            )
            // Checking or unchecking a row adds or removes one id in `selected`. A retry bumps the
            // epoch so the effect runs again with the same query.
            addMembersContent(
                c,
                results,
                selected,
                searchFailed,
                onRetry = { searchEpoch++ },
                onPickBot,
                onCheckedChange = { uid, on -> selected = if (on) selected + uid else selected - uid },
            )
            // Stays disabled until at least one user is selected. The ids are passed as a list in
            // the set's iteration order.
            PrimaryButton(
                text = stringResource(R.string.group_action_add_members),
                enabled = selected.isNotEmpty(),
                onClick = { onAdd(selected.toList()) },
            )
            Spacer(Modifier.height(FalconSpace.x3))
        }
    }
}

/**
 * The add-members sheet's list: the failure with a retry while a search has failed, otherwise the
 * found users, people toggled through [onCheckedChange] and bots handed to [onPickBot].
 */
@Composable
private fun addMembersContent(
    colors: FalconColors,
    results: List<UserBasic>,
    selected: Set<String>,
    searchFailed: String?,
    onRetry: () -> Unit,
    onPickBot: (String) -> Unit,
    onCheckedChange: (String, Boolean) -> Unit,
) {
    // While a search has failed, only the message and a retry button are shown, and the list is
    // skipped.
    if (searchFailed != null) {
        Text(searchFailed, color = colors.textSecondary, style = TextStyle(fontSize = 14.sp))
        TextButton(onClick = onRetry) { Text(stringResource(R.string.action_retry), color = colors.accent) }
        // Returning early keeps the last successful results from appearing under the error.
        return
    }
    // The rows write the whole new selection; each id that came or went is reported on its own.
    val picked = object : MutableState<Set<String>> {
        override var value: Set<String>
            get() = selected
            set(next) {
                (next - selected).forEach { onCheckedChange(it, true) }
                (selected - next).forEach { onCheckedChange(it, false) }
            }
        // Destructuring gives the current set and a setter that goes through the same diffing
        // write.
        override fun component1() = value
        override fun component2(): (Set<String>) -> Unit = { value = it }
    }
    // The list is capped at 360 dp, so long result lists scroll inside the sheet above the add
    // button.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        // Emits one item per result. The key is built from an id selector over `results`, and the
        // content type from a default key over the same list.
        items(
            count = results.size,
            key = AddMembersSheetKey({ it.id }, results),
            contentType = AddMembersSheetContentType(AddMembersSheetDefaultKey, results),
            // Called directly: a class of a composable function type has no plain Function4 invoke.
            itemContent = { AddMembersSheetItemContent(results, onPickBot, picked, colors)(this, it) },
        )
    }
}
