/*
 * Provides pieces of a Compose group-settings screen: two row builders for the group actions and
 * the member list, plus plain handler functions that the rows and dialogs call. The caller owns
 * all state as MutableState or State holders and passes them down; rows read them and write back
 * through small setter helpers rather than keeping their own state. Each background handler first
 * sets a marker or busy flag, then launches a suspend call in the given CoroutineScope and hands
 * it the same holders.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.botEntry
import org.lorvavex.app.data.canAddBots
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.settings.SettingsDivider
import org.lorvavex.app.ui.settings.SettingsRow
import org.lorvavex.app.ui.settings.SettingsTint

/**
 * "Group settings" screen. Lets the user edit the group photo,
 * name, and member list.
 */

/**
 * Group action rows: the owner-only name and invite rows, shared files
 * and the disappearing-messages timer.
 */
@Composable
private fun ColumnScope.GroupActionRows(
    isOwner: Boolean,
    chat: Chat,
    onInviteClick: (() -> Unit)?,
    isReadOnly: Boolean,
    onSharedFilesClick: () -> Unit,
    nameState: MutableState<String>,
    editingState: MutableState<Boolean>,
    linksEnabled: State<Boolean>,
    showAutoDelete: MutableState<Boolean>,
) {
    // Only the owner gets the name row and, when its conditions hold, the invite row beneath it.
    if (isOwner) {
        SettingsRow(
            label = stringResource(R.string.group_name),
            icon = Icons.Default.Edit,
            color = SettingsTint.account,
            value = chat.name,
            onClick = remember(chat) {
                {
                    // A null chat name becomes an empty string before editing starts, so the field
                    // never receives null.
                    setNameText(nameState, chat.name.orEmpty())
                    setEditing(editingState, true)
                }
            },
        )
        SettingsDivider()
        // All three conditions must hold: not read-only, links enabled, and a callback supplied; a
        // null onInviteClick hides the row rather than showing a dead one.
        if (!isReadOnly && isLinksEnabled(linksEnabled) && onInviteClick != null) {
            SettingsRow(
                label = stringResource(R.string.links_title),
                icon = Icons.Default.Link,
                color = SettingsTint.account,
                onClick = onInviteClick,
                modifier = Modifier.testTag("group.invite"),
            )
            SettingsDivider()
        }
    }
    // Shown to every member, owner or not.
    SettingsRow(
        label = stringResource(R.string.group_shared_files),
        icon = Icons.Default.PhotoLibrary,
        color = SettingsTint.data,
        onClick = onSharedFilesClick,
    )
    SettingsDivider()
    // Everyone sees the current timer value; only the owner gets a chevron and a click handler,
    // and others get a null onClick.
    SettingsRow(
        label = stringResource(R.string.group_disappearing),
        icon = Icons.Default.Timer,
        color = SettingsTint.privacy,
        value = autoDeleteTitle(chat.autoDeleteSeconds),
        chevron = isOwner,
        onClick = if (isOwner) remember { { setShowAutoDelete(showAutoDelete, true) } } else null,
    )
}

/** Marks the "requests" setting as pending and applies the new value in the background. */
private fun onRequestsClick(
    scope: CoroutineScope,
    state: MutableState<String>,
    container: AppContainer,
    chatId: String,
    loadingState: MutableState<Boolean>,
    context: android.content.Context,
    isOwner: Boolean,
) {
    // The marker is written on the calling thread before the coroutine starts, so the "requests"
    // choice is already in state while the update runs.
    setAction(state, "requests")
    scope.launch {
        // The launched job belongs to scope, so cancelling that scope cancels the update.
        updateRequestsSetting(container, chatId, isOwner, loadingState, context, state)
    }
}

/** Marks the "protect" setting as pending and applies the new value in the background. */
private fun onProtectClick(
    scope: CoroutineScope,
    state: MutableState<String>,
    container: AppContainer,
    chatId: String,
    loadingState: MutableState<Boolean>,
    context: android.content.Context,
    isOwner: Boolean,
) {
    // Same order as the requests handler, with "protect" as the marker.
    setAction(state, "protect")
    scope.launch {
        updateProtectSetting(container, chatId, isOwner, loadingState, context, state)
    }
}

/** Member-list rows (add-members + bot button + members). */
@Composable
private fun ColumnScope.GroupMemberRows(
    isOwner: Boolean,
    isReadOnly: Boolean,
    chat: Chat,
    isAdmin: Boolean,
    members: List<ChatMember>,
    showAddMembers: MutableState<Boolean>,
    botsEnabledState: State<Boolean>,
    showAddBot: MutableState<Boolean>,
    onBotSelected: (String) -> Unit,
    onMemberRemove: (String) -> Unit,
    currentUserIdState: MutableState<String>,
    selectedMemberState: MutableState<ChatMember?>,
) {
    // Only the owner sees the add-members row.
    if (isOwner) {
        SettingsRow(
            label = stringResource(R.string.group_add_members),
            icon = Icons.Default.PersonAdd,
            color = SettingsTint.account,
            onClick = remember { { setShowAddMembers(showAddMembers, true) } },
        )
        SettingsDivider()
    }
    // The bot row needs a writable chat and canAddBots to agree. The bots flag is read here, at
    // composition time.
    val showAddBotRow = !isReadOnly && canAddBots(
        chat,
        isAdmin = isAdmin,
        botsEnabled = isBotsEnabled(botsEnabledState),
    )
    if (showAddBotRow) {
        AddBotRow(onClick = remember { { setShowAddBot(showAddBot, true) } })
        SettingsDivider()
    }
    // A divider goes before every member except the first, so three members get two dividers.
    members.forEachIndexed { index, member ->
        if (index > 0) SettingsDivider()
        // A member counts as a bot only when accountKind is exactly "bot".
        val isBot = member.user.accountKind == "bot"
        val isSelf = member.userId == currentUserId(currentUserIdState)
        val entry = if (isBot) botEntry(chat, member.userId) else null
        // The lambda is keyed on botsEnabledState itself, not its value, so the flag is read again
        // at click time. A bot tapped by an admin while bots are enabled opens bot selection.
        // Every other case goes to BotsSupport.remember and then onMemberRemove: a human member, a
        // bot tapped by a non-admin, or a bot while bots are disabled.
        val onClick: () -> Unit = remember(isBot, isAdmin, botsEnabledState, onBotSelected, member, onMemberRemove) {
            {
                if (isBot && isAdmin && isBotsEnabled(botsEnabledState)) {
                    onBotSelected(member.userId)
                } else {
                    BotsSupport.remember(member.userId, member.user.accountKind)
                    onMemberRemove(member.userId)
                }
            }
        }
        // Selecting a member stores the whole ChatMember object in selectedMemberState.
        val onSelect = remember(member) { { setSelectedMember(selectedMemberState, member) } }
        MemberRow(
            member = member,
            isAdmin = isAdmin,
            isSelf = isSelf,
            onClick = onClick,
            onSelect = onSelect,
            isBot = isBot,
            entry = entry,
        )
    }
}

/** Marks the screen busy and uploads the picked file in the background. */
private fun onFileSelected(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    onDone: () -> Unit,
    context: android.content.Context,
    editingState: MutableState<Boolean>,
    savedState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    file: File,
) {
    // Busy is set before launching, and busyState is also handed to uploadGroupFile together with
    // the editing, saved, error and pending holders.
    setBusy(busyState, true)
    scope.launch {
        uploadGroupFile(
            container, chatId, file, onDone, context,
            editingState = editingState,
            savedState = savedState,
            errorState = errorState,
            pendingState = pendingState,
            busyState = busyState,
        )
    }
}

/** Marks the screen busy and updates the group photo in the background. */
private fun onPhotoSelected(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    onDone: () -> Unit,
    context: android.content.Context,
    editingState: MutableState<Boolean>,
    savedState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
) {
    // Same pattern as the file handler, but uploadGroupPhoto takes no file argument.
    setBusy(busyState, true)
    scope.launch {
        uploadGroupPhoto(
            container, chatId, onDone, context,
            editingState = editingState,
            savedState = savedState,
            errorState = errorState,
            pendingState = pendingState,
            busyState = busyState,
        )
    }
}

/** Leaves name editing and restores the current group name. */
private fun onCancelEdit(
    chat: Chat?,
    editingState: MutableState<Boolean>,
    nameState: MutableState<String>,
) {
    // Editing is closed first, then the field is reset to the stored name. Typed text is
    // discarded, and a null chat or name resets it to an empty string.
    setEditing(editingState, false)
    setNameText(nameState, chat?.name.orEmpty())
}

/**
 * Name input bound to nameState; every keystroke is written straight back, and singleLine keeps
 * the name on one line.
 */
@Composable
private fun GroupNameField(nameState: MutableState<String>) {
    OutlinedTextField(
        value = nameText(nameState),
        onValueChange = remember { { setNameText(nameState, it) } },
        singleLine = true,
    )
}

/** Save button for the name dialog; enabled only when the name is not blank. */
@Composable
private fun GroupSaveButton(
    scope: CoroutineScope,
    container: AppContainer,
    chatId: String,
    context: android.content.Context,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    editingState: MutableState<Boolean>,
    savedState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    colors: org.lorvavex.app.design.FalconColors,
) {
    // Recomputed on each recomposition; a whitespace-only name such as "   " counts as blank and
    // disables Save.
    val canSave = nameText(nameState).isNotBlank()
    // Keyed only on scope, container, chatId, context and onDone; the state holders are captured
    // as first passed.
    val onSave = remember(scope, container, chatId, context, onDone) {
        {
            // saveGroupChanges receives the scope and every state holder, so it drives the
            // editing, saved, error and pending flags itself.
            saveGroupChanges(scope, editingState, nameState, onDone, container, chatId, context,
                savedState, errorState, pendingState)
        }
    }
    // The label always uses the accent color, whether the button is enabled or not.
    TextButton(
        onClick = onSave,
        enabled = canSave,
    ) { Text(stringResource(R.string.action_save), color = colors.accent) }
}
