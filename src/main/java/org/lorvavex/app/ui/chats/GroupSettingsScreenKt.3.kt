package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.design.FalconColors

/*
 * Top-level helpers of the group settings screen: the auto-delete choices and
 * labels, member sorting and counting, and the add-members sheet's confirm and
 * button helpers.
 */

/** Graded ladder so a sane value is one tap: off, a day, a week, a month. */
val autoDeleteSteps = listOf(0, 86400, 604800, 2592000)

/** What picking a value from the dialog means. */
enum class AutoDeleteChoice { Same, Confirm, TurnOff }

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
