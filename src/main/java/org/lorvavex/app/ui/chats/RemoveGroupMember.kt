/*
 * Removes one member from a group chat through either the bot endpoint or the ordinary member
 * endpoint and shows a success or failure notice, then always reloads the chat and calls
 * onChanged.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.removeChatBot
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

/**
 * Removes `member` from the group, reports the outcome and reloads the chat.
 * Bots are removed through the bot API while groups are on.
 */
internal suspend fun removeGroupMember(
    member: ChatMember,
    onChanged: () -> Unit,
    groupsOnState: State<Boolean>,
    app: AppContainer,
    chatId: String,
    context: Context,
    myId: MutableState<String?>,
    chat: MutableState<Chat?>,
    name: MutableState<String?>,
    loadFailed: MutableState<String?>,
) {
    // The bot route needs both groups switched on and an account kind of exactly "bot"; otherwise
    // a bot is removed through removeMember like any user.
    val isBot = groupsOnState.value && member.user.accountKind == "bot"
    runCatching {
        if (isBot) app.api.removeChatBot(chatId, member.userId)
        else app.api.removeMember(chatId, member.userId)
    }.onSuccess {
        Notices.show(context.getString(R.string.group_removed, member.user.displayName))
    }.onFailure {
        Notices.show(Failure(it, R.string.group_remove_failed).text(context))
    }
    // Runs after either branch, so the member list matches the server even when removal failed;
    // onChanged follows the reload.
    reload(app, myId, chatId, chat, name, loadFailed, context)
    onChanged()
}
