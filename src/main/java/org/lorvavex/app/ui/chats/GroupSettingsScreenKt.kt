package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.design.FalconColors

@Composable
fun GroupSettingsScreen(
    chatId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onOpenMember: (userId: String) -> Unit,
    containerProvider: () -> AppContainer,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the provider, so it is called once per provider instance, not on each
    // recomposition.
    val container = remember(containerProvider) { containerProvider() }
    val scope = rememberCoroutineScope()
    var chat by remember { mutableStateOf<Chat?>(null) }
    var loadFailed by remember { mutableStateOf<String?>(null) }
    var myId by remember { mutableStateOf("") }
    var autoDeleteSeconds by remember { mutableStateOf<Int?>(null) }
    var selfMember by remember { mutableStateOf<ChatMember?>(null) }
    var isBusy by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var isLeaving by remember { mutableStateOf(false) }
    var isRemoving by remember { mutableStateOf(false) }
    var isAddingMember by remember { mutableStateOf(false) }
    var isEditingName by remember { mutableStateOf(false) }

    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Перезагружает чат с сервера. При ошибке, если чат уже показан,
    // silent подавляет уведомление; если чата ещё нет — ошибка идёт в loadFailed.
    suspend fun reload(silent: Boolean = false) {
        myId = container.tokens.currentUserId().orEmpty()
        runCatching { container.api.chat(chatId) }.onSuccess { loaded ->
            chat = loaded
            // Every successful reload overwrites the local name; a null name becomes an empty
            // field.
            name = loaded.name.orEmpty()
            loadFailed = null
        }.onFailure { e ->
            if (chat == null) {
                loadFailed = Failure(e, R.string.error_load).text(context)
            } else if (!silent) {
                Notices.show(Failure(e, R.string.group_update_failed).text(context))
            }
        }
    }

    // Ноль или меньше отправляется как null — автоудаление выключается.
    fun applyAutoDelete(seconds: Int) {
        scope.launch {
            runCatching {
                container.api.setAutoDelete(chatId, seconds.takeIf { it > 0 })
            }.onSuccess {
                Notices.show(
                    if (seconds == 0) {
                        context.getString(R.string.group_autodelete_now_off)
                    } else {
                        context.getString(R.string.group_autodelete_now_on, autoDeleteSpan(context, seconds))
                    }
                )
            }.onFailure { e ->
                Notices.show(Failure(e, R.string.group_autodelete_failed).text(context))
            }
            // Runs after both success and failure, so the screen reflects the server either way.
            // It is not silent, so a failed reload with a chat already shown posts a notice too.
            reload()
        }
    }

    // Reloads on every resume, not just first composition. Cancelling on pause or dispose stops a
    // load still in flight from writing state once the screen is off. A new chatId restarts the
    // effect.
    LifecycleResumeEffect(chatId) {
        val job = scope.launch { reload() }
        onPauseOrDispose { job.cancel() }
    }

    // Clearing loadFailed first drops the error state while the retry runs. reload sets it again
    // only if loading fails with no chat yet.
    val onRetry: () -> Unit = {
        loadFailed = null
        scope.launch { reload() }
    }
}

/*
 * Top-level helpers of the group settings screen: the auto-delete choices and
 * labels, member sorting and counting, and the add-members sheet's confirm and
 * button helpers.
 */

/** Graded ladder so a sane value is one tap: off, a day, a week, a month. */
val autoDeleteSteps = listOf(0, 86400, 604800, 2592000)


/**
 * An empty selection still calls onAdd, with an empty list, before onDone.
 */
private fun confirmAddMembers(
    onAdd: (List<String>) -> Unit,
    onDone: () -> Unit,
    // The sheet's current selection.
    selection: MutableState<Set<String>>,
) { onAdd(selection.value.toList()); onDone() }

@Composable
private fun RowScope.addMembersButtonLabel(colors: FalconColors, selection: MutableState<Set<String>>) =
    Text(stringResource(R.string.group_add), color = if (selection.value.isEmpty()) colors.textTertiary else colors.accent)

/**
 * Order matters: Same is checked first, so picking 0 while already off is Same, not TurnOff. Any
 * value at or below 0 means off.
 */
fun autoDeleteChoice(chosen: Int, current: Int) = when {
    chosen == current -> AutoDeleteChoice.Same
    chosen <= 0 -> AutoDeleteChoice.TurnOff
    else -> AutoDeleteChoice.Confirm
}

/** The server's member count when it is positive, otherwise the number of loaded members. */
fun chatPeopleCount(chat: Chat): Int {
    // A null or zero server count falls back to the loaded list.
    chat.counts?.members?.let { if (it > 0) return it }
    return chat.members.size
}

/**
 * A channel with at most one loaded member hides the list.
 */
fun showsMemberList(chat: Chat) = chat.type != "channel" || chat.members.size > 1

/** Only admins can add people, and never to a channel. */
fun canAddPeople(chat: Chat, amAdmin: Boolean) = amAdmin && chat.type != "channel"

/** Admins first, then by display name, ignoring case. */
fun sortedMembers(members: List<ChatMember>): List<ChatMember> =
    members.sortedWith(compareBy<ChatMember> { it.role != "admin" }.thenBy { it.user.displayName.lowercase() })

@Composable
fun autoDeleteTitle(seconds: Int): String = stringResource(autoDeleteTitleRes(seconds), seconds)

fun autoDeleteTitleRes(seconds: Int) = when (seconds) {
    // These cases match autoDeleteSteps (0, 1, 7 and 30 days in seconds).
    0 -> R.string.group_autodelete_off
    86400 -> R.string.group_autodelete_day
    604800 -> R.string.group_autodelete_week
    2592000 -> R.string.group_autodelete_month
    else -> R.string.group_autodelete_seconds
}

/**
 * Only the day, week and month steps have span wording. Every other value, 0 included, uses the
 * seconds form.
 */
fun autoDeleteSpan(context: android.content.Context, seconds: Int): String = when (seconds) {
    86400 -> context.getString(R.string.group_autodelete_span_day)
    604800 -> context.getString(R.string.group_autodelete_span_week)
    2592000 -> context.getString(R.string.group_autodelete_span_month)
    else -> context.getString(R.string.group_autodelete_seconds, seconds)
}

/**
 * Removes all local trace of a chat: the folder assignment, any saved draft, and
 * its entry in the cached chat list. Each step is best-effort so a single failing
 * store can't leave the others untouched.
 */
suspend fun forgetChat(app: AppContainer, chatId: String) {
    runCatching { app.folders.forget(chatId) }
    runCatching { app.drafts.clear(chatId) }
    runCatching {
        val cachedChats = app.cache.loadChats()
        // The list is rewritten only when the chat is in it, so an unknown id costs no write.
        if (cachedChats.any { it.id == chatId }) {
            app.cache.saveChats(cachedChats.filter { it.id != chatId })
        }
    }
}
