package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.UserBasic

@Composable
fun GroupSettingsScreen(
    chatId: String,
    repository: MessengerRepository,
    onBack: () -> Unit,
    onOpenContact: (userId: String, displayName: String) -> Unit,
    onChatDeleted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = FalconTheme.colors
    val scope = rememberCoroutineScope()

    val myUserId = repository.currentUserId()
    var groupName by remember { mutableStateOf("") }
    var originalName by remember { mutableStateOf("") }
    var members by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    var participantIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var savingName by remember { mutableStateOf(false) }
    var removingUserId by remember { mutableStateOf<String?>(null) }
    var addingMembers by remember { mutableStateOf(false) }
    var leavingGroup by remember { mutableStateOf(false) }
    var deletingChat by remember { mutableStateOf(false) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var groupError by remember { mutableStateOf<String?>(null) }
    var showAddMembersSheet by remember { mutableStateOf(false) }
    var kickCandidate by remember { mutableStateOf<UserBasic?>(null) }

    // Runs in the screen's coroutine scope rather than an effect scope, so a load keeps going when
    // the effect above restarts, and several loads can overlap. The steps run in order: meta
    // first, then a participant sync, then the participant list. Each collect suspends until its
    // flow completes, so a meta flow that never completes holds back the later steps.
    fun loadCard() {
        scope.launch {
            groupError = null
            repository.loadChatMeta(chatId).collect { result ->
                result.fold(
                    onSuccess = { meta ->
                        participantIds = meta.participantIds.toSet()
                        groupError = null
                        result
                    },
                    onFailure = { groupError = summarizeError(it) }
                )
            }
            repository.syncParticipants(chatId)
            repository.loadChatParticipants(chatId).collect { result ->
                result.fold(
                    onSuccess = { list ->
                        members = list
                        groupError = null
                        result
                    },
                    onFailure = { groupError = summarizeError(it) }
                )
            }
        }
    }

    LaunchedEffect(chatId) {
        groupError = null
        // Detach runs before attach, so the attach call is always the last host step for this chat
        // on each entry.
        repository.compareAndSetActiveMutedChat(chatId, null)
        repository.detachChatHost(chatId)
        repository.attachChatHost(chatId)
        // A failed openChat records the error but does not stop the meta load below.
        repository.openChat(chatId).onFailure { error ->
            groupError = summarizeError(error)
        }
        // Unread state is cleared and read is marked only after meta loads successfully, never on
        // failure.
        repository.loadChatMeta(chatId).collect { result ->
            result.fold(
                onSuccess = { meta ->
                    groupName = meta.name ?: ""
                    originalName = groupName
                    participantIds = meta.participantIds.toSet()
                    groupError = null
                    repository.clearUnread(chatId)
                    repository.markRead(chatId)
                },
                onFailure = { groupError = summarizeError(it) }
            )
        }
    }

    // Keying on participantIds and addingMembers reloads the card whenever either changes. Because
    // mutableStateOf compares by equality, a load that returns the same participant set does not
    // restart this effect, so loadCard setting participantIds does not loop. Each flip of
    // addingMembers restarts it, so confirming new members reloads once when the flag is set and
    // again when it is cleared.
    LaunchedEffect(chatId, participantIds, addingMembers) {
        loadCard()
    }

    LaunchedEffect(chatId) {
        repository.events.collect { event ->
            when (event) {
                is TamTamEvent.GroupChatTitleChanged -> if (event.chatId == chatId) {
                    groupName = event.title
                    originalName = event.title
                }
                is TamTamEvent.ChatStolen -> {
                    // A stolen chat closes this screen only when the event targets this chat and
                    // the reducer agrees.
                    if (event.chatId == chatId && reduceStolenOnCurrentChat(chatId, event.chatId)) {
                        onChatDeleted()
                    }
                }
                is TamTamEvent.GroupParticipantsUpdated,
                is TamTamEvent.GroupChatCreated,
                is TamTamEvent.ChatParticipantsTotalChanged,
                -> if (event.chatId == null || event.chatId == chatId) {
                    loadCard()
                }
                is TamTamEvent.AccountDestroyed -> if (reduceAccountDestroyed(event.reason)) {
                    onChatDeleted()
                }
                else -> {}
            }
        }
    }

    // This is worked out again on every recomposition from the current user and participant ids,
    // so it follows reloads of participantIds.
    val amOwnerOrAdmin = reduceGroupEditable(myUserId, participantIds)
    val nameTrimmed = groupName.trim()
    // Both sides are compared trimmed, and a blank name never counts as changed. For example, with
    // the original "Team", typing " Team " leaves save disabled and typing "   " does too.
    val nameChanged = nameTrimmed.isNotEmpty() && nameTrimmed != originalName.trim()

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.backBase)
    ) {
        ChatToolbar(
            pattern = LocalChatPattern.current,
            title = stringResource(R.string.group_settings_title),
            onBack = onBack,
            trailing = {
                TextButton(onClick = { showLeaveConfirm = true }) {
                    Text(stringResource(R.string.group_leave), color = colors.iconDanger)
                }
            },
        )

        // The value is copied to a local so it can be smart-cast, because groupError is a
        // delegated var.
        val error = groupError
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            DetailsCard {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.group_name)) },
                    singleLine = true,
                    enabled = amOwnerOrAdmin,
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Done,
                        ),
                )
                if (amOwnerOrAdmin) {
                    Spacer(Modifier.height(12.dp))
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = nameChanged && !savingName,
                        onClick = {
                            savingName = true
                            groupError = null
                            scope.launch {
                                // The trimmed name is what gets sent. On success originalName
                                // becomes that trimmed text, which turns nameChanged false and
                                // disables the button until the next edit.
                                repository
                                    .sendChatAction(
                                        chatId,
                                        groupName = nameTrimmed,
                                    ).fold(
                                        onSuccess = { originalName = nameTrimmed },
                                        onFailure = { groupError = it.message },
                                    )
                                // This is reset after either outcome so the button comes back.
                                savingName = false
                            }
                        },
                    ) {
                        Text(
                            if (savingName) {
                                stringResource(R.string.group_saving)
                            } else {
                                stringResource(R.string.group_save_name)
                            },
                        )
                    }
                } else {
                    Text(
                        text = stringResource(R.string.group_name_admin_only),
                        modifier = Modifier.padding(top = 8.dp),
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            DetailsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text =
                            stringResource(
                                R.string.details_membership_count,
                                members.size.takeIf { it > 0 } ?: participantIds.size,
                            ),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textSecondary,
                    )
                    if (amOwnerOrAdmin) {
                        TextButton(
                            onClick = {
                                showAddMembersSheet = true
                            },
                        ) {
                            Icon(Icons.Filled.PersonAdd, contentDescription = null)
                            Spacer(Modifier.width(4.dp))
                            Text(stringResource(R.string.group_add_members))
                        }
                    }
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    members.forEach { member ->
                        val isSelf = member.id == myUserId
                        // removingUserId holds one id, so only the row whose removal is in flight
                        // shows busy.
                        ParticipantRow(
                            member = member,
                            isSelf = isSelf,
                            kickBusy = removingUserId == member.id,
                            canKick = amOwnerOrAdmin && !isSelf,
                            onOpenContact = { id, name -> onOpenContact(id, name) },
                            onKick = {
                                removingUserId = member.id
                                groupError = null
                                scope.launch {
                                    val kickResult =
                                        repository.sendChatAction(
                                            chatId,
                                            members =
                                                mapOf(
                                                    member.id to ChatMemberAction.REMOVE
                                                ),
                                        )
                                    // On success the participants are synced before the card
                                    // reloads, so the reload reads the updated membership.
                                    kickResult.fold(
                                        onFailure = { groupError = summarizeError(it) },
                                        onSuccess = {
                                            repository.syncParticipants(chatId)
                                            loadCard()
                                        },
                                    )
                                    // This is cleared after either outcome so the row's remove
                                    // button is enabled again.
                                    removingUserId = null
                                }
                            },
                            modifier = Modifier.fillMaxWidth().clickable { kickCandidate = member },
                        )
                    }
                }
            }

            DestructiveActionsCard(
                amOwnerOrAdmin = amOwnerOrAdmin,
                onLeaveClick = { showLeaveConfirm = true },
                onDeleteClick = { showDeleteConfirm = true },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The sheet calls onDismiss right after onConfirm, so it is already hidden while this request
    // runs. A failure shows up only through groupError on this screen.
    if (showAddMembersSheet) {
        AddMembersSheet(
            title = stringResource(R.string.group_add_members),
            repository = repository,
            myUserId = myUserId,
            onConfirm = { selectedIds ->
                addingMembers = true
                groupError = null
                scope.launch {
                    val action =
                        repository.sendChatAction(
                            chatId,
                            members =
                                selectedIds.associateWith { ChatMemberAction.SET },
                        )
                    action.fold(
                        onSuccess = {
                            repository.syncParticipants(chatId)
                            showAddMembersSheet = false
                        },
                        onFailure = { groupError = summarizeError(it) },
                    )
                    // Clearing this flag also triggers the card reload described at the effect
                    // keyed on it.
                    addingMembers = false
                }
            },
            onDismiss = {
                showAddMembersSheet = false
            },
        )
    }

    if (showLeaveConfirm) {
        FalconConfirmDialog(
            show = true,
            title = stringResource(R.string.group_leave),
            text = stringResource(R.string.group_leave_confirm),
            confirmText = stringResource(R.string.group_leave),
            busy = leavingGroup,
            onDismiss = { showLeaveConfirm = false },
            onConfirm = {
                leavingGroup = true
                groupError = null
                scope.launch {
                    // The local copy is removed only after the server leave succeeds. If leaving
                    // fails, the chat stays in the list and the dialog stays open with the error.
                    repository
                        .leaveChat(chatId)
                        .fold(
                            onSuccess = {
                                repository.removeChatLocally(chatId)
                                showLeaveConfirm = false
                                onChatDeleted()
                            },
                            onFailure = { groupError = it.message },
                        )
                    leavingGroup = false
                }
            },
        )
    }

    if (showDeleteConfirm) {
        FalconConfirmDialog(
            show = true,
            title = stringResource(R.string.group_delete_chat),
            text = stringResource(R.string.group_delete_confirm),
            confirmText = stringResource(R.string.group_delete_chat),
            destructive = true,
            busy = deletingChat,
            onDismiss = { showDeleteConfirm = false },
            onConfirm = {
                deletingChat = true
                groupError = null
                scope.launch {
                    // Delete only removes the chat locally and sends nothing to the server. The
                    // dialog closes whether it succeeds or fails.
                    repository
                        .removeChatLocally(chatId)
                        .fold(
                            onSuccess = {
                                showDeleteConfirm = false
                                onChatDeleted()
                            },
                            onFailure = {
                                groupError = it.message
                                showDeleteConfirm = false
                            },
                        )
                    deletingChat = false
                }
            },
        )
    }

    // The value is copied to a local for the same smart-cast reason, and it is captured by the
    // confirm lambda below.
    val pendingKick = kickCandidate
    if (pendingKick != null) {
        FalconConfirmDialog(
            show = true,
            title = stringResource(R.string.group_kick_title),
            text =
                stringResource(
                    R.string.group_kick_message,
                    pendingKick.displayName,
                ),
            confirmText = stringResource(R.string.action_remove),
            destructive = true,
            onDismiss = { kickCandidate = null },
            onConfirm = {
                val target = pendingKick
                kickCandidate = null
                removingUserId = target.id
                groupError = null
                scope.launch {
                    val kickResult =
                        repository.sendChatAction(
                            chatId,
                            members =
                                mapOf(
                                    target.id to ChatMemberAction.REMOVE
                                ),
                        )
                    kickResult.fold(
                        onFailure = { groupError = summarizeError(it) },
                        onSuccess = {
                            repository.syncParticipants(chatId)
                            loadCard()
                        },
                    )
                    removingUserId = null
                }
            },
        )
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun AddMembersSheet(
    title: String,
    repository: MessengerRepository,
    myUserId: String?,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = FalconTheme.colors
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var error by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableIntStateOf(0) }

    val onToggleMember: (String) -> Unit = { id ->
        selected =
            if (id in selected) {
                selected - id
            } else {
                selected + id
            }
    }

    // A single-character query is not searched; the sheet shows a hint instead.
    LaunchedEffect(query, retryCount) {
        val trimmed = query.trim()
        // A one-character query returns before the error is cleared, so any earlier error stays
        // visible. An empty query is still searched and lists all available contacts.
        if (trimmed.length == 1) return@LaunchedEffect
        error = null
        repository.loadAvailableContacts(trimmed).collect { result ->
            result.fold(
                onSuccess = { list -> results = list.filter { it.id != myUserId } },
                onFailure = { error = summarizeError(it) },
            )
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = 16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
                TextButton(
                    onClick = {
                        onConfirm(selected)
                        onDismiss()
                    },
                    enabled = selected.isNotEmpty(),
                ) {
                    Text(
                        stringResource(R.string.group_add_members),
                        color = if (selected.isNotEmpty()) colors.accent else colors.textTertiary,
                    )
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                placeholder = {
                    Text(stringResource(R.string.group_search_hint), color = colors.textTertiary)
                },
                singleLine = true,
            )

            // The range 1 until 2 matches exactly length 1, the same case that skips the search
            // above.
            if (query.trim().length in 1 until 2) {
                Text(
                    text = stringResource(R.string.group_search_min),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = colors.textTertiary,
                    style = TextStyle(fontSize = 13.sp),
                )
            }

            error?.let { message ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.weight(1f),
                        color = colors.textSecondary,
                        style = TextStyle(fontSize = 13.sp),
                    )
                    // Bumping retryCount reruns the search effect with the unchanged query.
                    TextButton(onClick = { retryCount++ }) {
                        Text(stringResource(R.string.action_retry), color = colors.accent)
                    }
                }
            }

            LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                // Keys are member ids, so ids must be unique within results, since LazyColumn
                // throws on duplicate keys. The selection is a set of ids kept apart from results,
                // so picks made under one query survive a new search.
                items(results, key = { it.id }) { user ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { onToggleMember(user.id) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = user.id in selected,
                            onCheckedChange = { onToggleMember(user.id) },
                        )
                        Text(
                            text = user.displayName,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DestructiveActionsCard(
    amOwnerOrAdmin: Boolean,
    onLeaveClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DetailsCard(modifier = modifier) {
        DetailsActionRow(icon = Icons.Filled.ExitToApp, title = stringResource(R.string.group_leave), destructive = true, onClick = onLeaveClick)
        // Leave is shown to everyone, but delete appears only for owners or admins.
        if (amOwnerOrAdmin) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )
            DetailsActionRow(
                icon = Icons.Filled.Delete,
                title = stringResource(R.string.group_delete_chat),
                destructive = true,
                onClick = onDeleteClick,
            )
        }
    }
}

@Composable
private fun ParticipantRow(
    member: UserBasic,
    isSelf: Boolean,
    canKick: Boolean,
    kickBusy: Boolean,
    modifier: Modifier = Modifier,
    onKick: () -> Unit,
    onOpenContact: (userId: String, displayName: String) -> Unit,
) {
    val colors = FalconTheme.colors
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarBubble(member.photoBaseUrl, member.displayName, 40)
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
                    .clickable { onOpenContact(member.id, member.displayName) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(member.displayName, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                if (isSelf) {
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.group_me), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        if (canKick) {
            // The button is disabled while this member's removal is running, which blocks a second
            // remove request for the same member.
            IconButton(enabled = !kickBusy, onClick = onKick) {
                Icon(Icons.Filled.PersonRemove, contentDescription = stringResource(R.string.action_kick))
            }
        }
    }
}
