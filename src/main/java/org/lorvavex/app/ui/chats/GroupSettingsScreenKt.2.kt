/*
 * Handlers and small composables for the group settings actions: renaming, removing and adding
 * members, leaving, and changing auto-delete. The rename, remove and add handlers share one
 * pattern. Each clears error, sets saving, and calls app.chats. On failure it shows the message,
 * resets saving and returns; on success it updates the cache or shared state and then calls
 * onDone. Confirmation and picker flags are mostly cleared before the work starts, which closes
 * the dialog at once. Auto-delete choices go through autoDeleteChoice and may be held in
 * pendingAutoDelete until the user confirms.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.Notices

// Group settings screen: the confirmation dialogs, the leave and remove actions,
// the auto-delete choices, and the forget-chat cleanup. applyAutoDelete and
// autoDeleteChoice are declared with the rest of the screen.

private fun saveGroupName(
    scope: CoroutineScope,
    nameEditing: androidx.compose.runtime.MutableState<Boolean>,
    nameState: androidx.compose.runtime.MutableState<String>,
    onDone: () -> Unit,
    app: AppContainer,
    chatId: String,
    context: android.content.Context,
    error: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    chat: androidx.compose.runtime.MutableState<Chat?>,
) {
    // Edit mode ends before the request, so the field goes back to display while the rename runs.
    nameEditing.value = false
    val name = nameState.value.trim()
    scope.launch {
        error.value = null
        saving.value = true
        val trimmed = name.trim()
        // getOrElse yields the server's updated Chat. On failure, return@launch exits the
        // coroutine, so the cache, nameState and onDone are left untouched.
        val updated = app.chats.rename(chatId, trimmed).getOrElse { err ->
            error.value = err.message
            saving.value = false
            return@launch
        }
        // The server-returned chat is cached, and nameState takes the trimmed text, so "  Team "
        // is stored as "Team".
        app.cache.saveChat(updated)
        nameState.value = trimmed
        saving.value = false
        onDone()
    }
}

/** Resets the name field back to the last saved value and leaves edit mode. */
@Composable
private fun ResetNameButton(
    chat: Chat?,
    nameState: androidx.compose.runtime.MutableState<String>,
    nameEditing: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Keying remember on chat rebuilds the click lambda when chat changes, so cancel restores the
    // latest saved name. A null chat resets the field to an empty string.
    TextButton(
        onClick = remember(chat) {
            {
                nameEditing.value = false
                nameState.value = chat?.name ?: ""
            }
        },
    ) { Text(stringResource(R.string.common_cancel)) }
}

private fun onRemoveMemberConfirmed(
    scope: CoroutineScope,
    memberToRemove: androidx.compose.runtime.MutableState<ChatMember?>,
    member: ChatMember,
    onDone: () -> Unit,
    isChannel: State<Boolean>,
    app: AppContainer,
    chatId: String,
    context: android.content.Context,
    error: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    members: androidx.compose.runtime.MutableState<List<ChatMember>?>,
    chat: androidx.compose.runtime.MutableState<Chat?>,
) {
    // Clearing memberToRemove closes the confirmation before the removal request is sent.
    memberToRemove.value = null
    scope.launch {
        error.value = null
        saving.value = true
        app.chats.removeMember(chatId, member.id).onFailure {
            error.value = it.message
            saving.value = false
            return@launch
        }
        // The removed member is dropped locally by id instead of refetching the list. A null list
        // stays null.
        members.value = members.value?.filter { it.id != member.id }
        saving.value = false
        onDone()
    }
}

@Composable
private fun LeaveTitleText(asChannel: Boolean) {
    Text(
        stringResource(if (asChannel) R.string.group_leave_channel_title else R.string.group_leave_group_title),
    )
}

@Composable
private fun LeaveButton(
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    context: android.content.Context,
    asChannel: Boolean,
    onLeft: () -> Unit,
    showLeaveDialog: androidx.compose.runtime.MutableState<Boolean>,
    colors: FalconColors,
) {
    TextButton(
        onClick = remember(scope, app, chatId, context, asChannel, onLeft) {
            {
                showLeaveDialog.value = false
                scope.launch {
                    // On failure, only an ApiException with status 403 shows a notice. Any other
                    // failure returns silently. The dialog is already closed and onLeft is not
                    // called.
                    app.chats.leave(chatId).onFailure { e ->
                        if (e is ApiException && e.status == 403) {
                            Notices.show(context.getString(R.string.topic_owner_cannot_leave))
                        }
                        return@launch
                    }
                    // Drafts are cleared only for non-channels. runCatching keeps a failing
                    // cleanup from stopping onLeft.
                    if (!asChannel) runCatching { app.drafts.clear(chatId) }
                    // The cached messages are emptied and then the chat is removed. Both calls
                    // share one runCatching, so if saveMessages throws, removeChat is skipped.
                    runCatching { app.cache.saveMessages(chatId, emptyList()); app.cache.removeChat(chatId) }
                    onLeft()
                }
            }
        },
    ) { Text(stringResource(R.string.group_leave_confirm), color = colors.danger) }
}

@Composable
private fun CloseLeaveDialogButton(showLeaveDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(onClick = { showLeaveDialog.value = false }) { Text(stringResource(R.string.common_cancel)) }
}

private fun onAutoDeleteSelected(
    current: Chat?,
    context: android.content.Context,
    showAutoDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    error: androidx.compose.runtime.MutableState<String?>,
    chat: androidx.compose.runtime.MutableState<Chat?>,
    message: androidx.compose.runtime.MutableState<String?>,
    autoDeleteCustomInput: androidx.compose.runtime.MutableState<String>,
    pendingAutoDelete: androidx.compose.runtime.MutableState<Int?>,
    seconds: Int,
) {
    showAutoDeleteDialog.value = false
    // A missing chat counts as 0 seconds for the comparison.
    val currentSeconds = current?.autoDeleteSeconds ?: 0
    when (autoDeleteChoice(seconds, currentSeconds)) {
        AutoDeleteChoice.Same -> {
            Notices.show(context.getString(R.string.group_autodelete_same))
        }
        // Turning auto-delete off applies 0 immediately, with no confirmation step.
        AutoDeleteChoice.TurnOff -> applyAutoDelete(scope, app, chatId, context, error, chat, message, autoDeleteCustomInput, 0)
        // Any other change waits in pendingAutoDelete until onAutoDeleteConfirmed clears it and
        // applies the value.
        AutoDeleteChoice.Confirm -> pendingAutoDelete.value = seconds
    }
}

private fun onAutoDeleteConfirmed(
    seconds: Int,
    pendingAutoDelete: androidx.compose.runtime.MutableState<Int?>,
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    context: android.content.Context,
    error: androidx.compose.runtime.MutableState<String?>,
    chat: androidx.compose.runtime.MutableState<Chat?>,
    message: androidx.compose.runtime.MutableState<String?>,
    autoDeleteCustomInput: androidx.compose.runtime.MutableState<String>,
) {
    // Clearing the pending value first dismisses the confirmation before applyAutoDelete runs.
    pendingAutoDelete.value = null
    applyAutoDelete(scope, app, chatId, context, error, chat, message, autoDeleteCustomInput, seconds)
}

private fun onBotPicked(
    change: (String) -> Unit,
    showUserPicker: androidx.compose.runtime.MutableState<Boolean>,
    it: UserBasic,
) {
    // The picker is closed before the chosen user's id is passed to change.
    showUserPicker.value = false
    change(it.id)
}

private fun onBotIdPicked(
    changeBot: (String) -> Unit,
    showBotIdPicker: androidx.compose.runtime.MutableState<Boolean>,
    it: String,
) {
    // The picker is hidden, and then the picked id is handed to changeBot unchanged.
    showBotIdPicker.value = false
    changeBot(it)
}

private fun onIdsPicked(
    scope: CoroutineScope,
    showAddMember: androidx.compose.runtime.MutableState<Boolean>,
    app: AppContainer,
    chatId: String,
    onDone: () -> Unit,
    context: android.content.Context,
    error: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    members: androidx.compose.runtime.MutableState<List<ChatMember>?>,
    ids: List<String>,
) {
    // showAddMember is left open until the add succeeds, so on failure the picker stays visible
    // alongside the error.
    scope.launch {
        error.value = null
        saving.value = true
        app.chats.addMembers(chatId, ids).onFailure {
            error.value = it.message
            saving.value = false
            return@launch
        }
        // After adding, the full member list is fetched again. If that fetch fails, the old list
        // and cache are kept, but the add still counts as done.
        val chatMembers = app.chats.members(chatId).getOrNull()
        if (chatMembers != null) {
            app.cache.saveMembers(chatId, chatMembers)
            members.value = chatMembers
        }
        saving.value = false
        // onDone runs before the add-member picker is hidden.
        onDone()
        showAddMember.value = false
    }
}

