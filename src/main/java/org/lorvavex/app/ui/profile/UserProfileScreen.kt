/*
 * Shows a user's profile by loading it once per userId into local states (person, failure text,
 * stories, blocked, personal chat, muted) through loadUserProfile, while the friendship state is
 * read live from app.friends.state. Until a person is loaded, only the top bar shows, together
 * with a spinner or the failure text. The buttons in the action row run their server calls through
 * act, which turns a thrown error into a notice. Friendship changes go through FriendsStore, which
 * reloads its state, so the card's label follows without extra code. Block, clear and delete first
 * set the confirm state, which opens an alert, and only its confirm runs the call.
 */
package org.lorvavex.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.User
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * A user's profile: who they are, a message button, the friendship with them,
 * their stories, and what can be done with the personal chat (mute, clear, delete, block).
 *
 * @param onMessage     Opens a chat by id.
 * @param onMediaClick  Opens the contact card: the user's id and name.
 * @param onMarkBot     Called when the profile turns out to belong to a bot.
 */
@Composable
fun UserProfileScreen(
    container: AppContainer,
    userId: String,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    onMediaClick: (String, String) -> Unit,
    onMarkBot: () -> Unit,
    onMyBots: () -> Unit,
) {
    val app = container
    val c = Falcon.colors
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // These states are keyed on userId, so opening another profile starts from empty values;
    // confirm, menu and me are not keyed and stay as they were.
    val person = remember(userId) { mutableStateOf<User?>(null) }
    val failed = remember(userId) { mutableStateOf<String?>(null) }
    val stories = remember(userId) { mutableStateOf<List<Story>>(emptyList()) }
    val blocked = remember(userId) { mutableStateOf(false) }
    val chat = remember(userId) { mutableStateOf<Chat?>(null) }
    val muted = remember(userId) { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<ProfileConfirm?>(null) }
    val menu = remember { mutableStateOf(false) }
    // The friends state comes from the shared store, so requests sent or accepted elsewhere also
    // change this screen's friendship card.
    val friends by app.friends.state.collectAsState()
    val me = remember { mutableStateOf<String?>(null) }

    // The effect restarts and cancels the earlier load whenever userId changes; me is set first
    // because loadUserProfile takes it as its first argument.
    LaunchedEffect(userId) {
        me.value = app.tokens.currentUserId()
        // coroutineScope returns only when every coroutine started inside it has finished, so the
        // effect stays active for the whole load.
        coroutineScope {
            loadUserProfile(
                me.value, app, userId, "", context, onMarkBot,
                person, failed, stories, blocked, chat, muted,
            )
        }
    }

    // Checks run in order: a listed friend wins, then an incoming request whose user is this
    // person, then an outgoing one whose friend is this person, else None; a user found in friends
    // and also in outgoing counts as Accepted.
    val friendship: Friendship = when {
        friends.friends.any { it.id == userId } -> Friendship.Accepted
        else -> friends.incoming.firstOrNull { it.user?.id == userId }?.let { Friendship.Incoming(it) }
            ?: friends.outgoing.firstOrNull { it.friend?.id == userId }?.let { Friendship.Outgoing(it) }
            ?: Friendship.None
    }

    /** Runs a call against the server; a failure shows as a notice. */
    fun act(fallback: Int, block: suspend () -> Unit) {
        // Calls run in the composition's scope, so one still running is cancelled when the screen
        // leaves; fallback is the string resource passed to explain for the notice text.
        scope.launch { runCatching { block() }.onFailure { Notices.show(it.explain(context, fallback)) } }
    }

    Column(Modifier.fillMaxSize().background(c.chatsBackground).testTag("profile.screen")) {
        FalconTopBar(onBack) {}
        val p = person.value
        // Nothing but the top bar renders until a person is loaded; the failure text takes the
        // place of the spinner once it is set.
        if (p == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val error = failed.value
                if (error != null) Text(error, color = c.chatsTextSecondary, modifier = Modifier.testTag("profile.failed"))
                else CircularProgressIndicator(color = c.accent)
            }
            // Leaving the outer Column here skips the profile body, the action row and the stories
            // while nothing is loaded.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(p.id, p.displayName, p.avatar, 96.dp)
            Spacer(Modifier.height(10.dp))
            Text(p.displayName, color = c.chatsText, style = FalconType.title2, modifier = Modifier.testTag("profile.name"))
            Text("@${p.username}", color = c.chatsTextSecondary, style = FalconType.subheadline)
            // A null or blank bio leaves out the whole text, padding included.
            p.bio?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = c.chatsText, style = FalconType.body, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Asks the server for the personal chat with this user and opens it by id; an
                // error shows contacts_open_chat_failed as the fallback text.
                ProfileActionCard(
                    Icons.Outlined.ChatBubbleOutline, stringResource(R.string.profile_action_message),
                    Modifier.weight(1f).testTag("profile.message"),
                ) { act(R.string.contacts_open_chat_failed) { onMessage(app.api.personalChat(userId).id) } }
                FriendshipCard(friendship, Modifier.weight(1f)) { action ->
                    act(R.string.friends_action_failed) {
                        // None sends a request and Incoming accepts it, while Outgoing and
                        // Accepted both call remove with this userId.
                        when (action) {
                            Friendship.None -> app.friends.send(context, userId)
                            is Friendship.Incoming -> app.friends.accept(context, action.request)
                            is Friendship.Outgoing, Friendship.Accepted -> app.friends.remove(context, userId)
                        }
                    }
                }
                // The sound card shows only when a personal chat with this user is known.
                chat.value?.let { ch ->
                    ProfileActionCard(
                        if (muted.value) Icons.Outlined.NotificationsOff else Icons.Outlined.Notifications,
                        stringResource(if (muted.value) R.string.profile_action_unmute else R.string.profile_action_sound),
                        Modifier.weight(1f).testTag("profile.sound"),
                    ) {
                        act(R.string.profile_mute_failed) {
                            // It sends 0 when muted and -1 otherwise, then stores the isMuted the
                            // server returns rather than flipping the flag locally.
                            muted.value = app.api.setMute(ch.id, if (muted.value) 0 else -1).isMuted
                        }
                    }
                }
                // Opening the contact card needs no server call; it passes the id and the loaded
                // display name.
                ProfileActionCard(
                    Icons.Outlined.ContactPage, stringResource(R.string.card_title),
                    Modifier.weight(1f).testTag("profile.card"),
                ) { onMediaClick(userId, p.displayName) }
                // The Box anchors the menu to the More card, which shares the row width through
                // its weight.
                Box(Modifier.weight(1f)) {
                    ProfileActionCard(
                        Icons.Outlined.MoreHoriz, stringResource(R.string.profile_action_more),
                        Modifier.fillMaxWidth().testTag("profile.more"),
                    ) { menu.value = true }
                    FalconMenu(menu.value, { menu.value = false }) {
                        // Clear and delete only appear when a chat exists; block or unblock always
                        // shows.
                        if (chat.value != null) {
                            FalconMenuItem(stringResource(R.string.profile_clear_chat), null,
                                { menu.value = false; confirm.value = ProfileConfirm.Clear })
                            FalconMenuItem(stringResource(R.string.profile_delete_chat), null,
                                { menu.value = false; confirm.value = ProfileConfirm.DeleteChat }, destructive = true)
                        }
                        // Blocking is marked destructive and unblocking is not.
                        FalconMenuItem(
                            stringResource(if (blocked.value) R.string.profile_unblock else R.string.profile_block), null,
                            { menu.value = false; confirm.value = ProfileConfirm.Block }, destructive = !blocked.value,
                        )
                    }
                }
            }
            // mine compares against me, which stays null until the effect sets it, so the rows
            // count as someone else's until then.
            if (stories.value.isEmpty()) ProfileStoriesEmpty()
            else ProfileStoriesRows(stories.value, mine = userId == me.value, onOpen = {})
        }
    }

    confirm.value?.let { what ->
        val chatId = chat.value?.id
        // The alert uses the destructive style for every action except an unblock.
        FalconAlert(
            stringResource(
                when (what) {
                    ProfileConfirm.Block -> if (blocked.value) R.string.profile_unblock_confirm else R.string.profile_block_confirm
                    ProfileConfirm.Clear -> R.string.profile_clear_confirm
                    ProfileConfirm.DeleteChat -> R.string.profile_delete_confirm
                    ProfileConfirm.AutoDelete -> R.string.profile_clear_confirm
                },
            ),
            { confirm.value = null },
            confirmLabel = stringResource(R.string.action_ok),
            onConfirm = {
                confirm.value = null
                scope.launch {
                    when (what) {
                        // blocked flips only after the call returns without throwing, so a failed
                        // block or unblock leaves the flag and the labels unchanged.
                        ProfileConfirm.Block -> runCatching {
                            if (blocked.value) app.api.unblock(userId) else app.api.block(userId)
                            blocked.value = !blocked.value
                        }.onFailure { Notices.show(it.explain(context, R.string.profile_block_failed)) }
                        // Clear and delete run only when the chat id was known; both helpers get
                        // onBack and haptics for what follows.
                        ProfileConfirm.Clear -> if (chatId != null) clearChatAndNotify(app, chatId, haptics, onBack, context)
                        ProfileConfirm.DeleteChat -> if (chatId != null) leaveChatAndNotify(app, chatId, haptics, onBack, context)
                        ProfileConfirm.AutoDelete -> Unit
                    }
                }
            },
            destructive = what != ProfileConfirm.Block || !blocked.value,
        )
    }
}

/** The friendship card: add, accept, cancel the request, or remove, by the state of [friendship]. */
@Composable
private fun FriendshipCard(friendship: Friendship, modifier: Modifier, onAction: (Friendship) -> Unit) {
    // The label follows the friendship state, and Outgoing reads as withdrawing the request.
    val label = when (friendship) {
        Friendship.None -> R.string.profile_friend_add
        is Friendship.Incoming -> R.string.friends_accept
        is Friendship.Outgoing -> R.string.friends_withdraw
        Friendship.Accepted -> R.string.profile_friend_remove
    }
    // The icon is PersonAdd for every state, so only the label tells the states apart.
    ProfileActionCard(Icons.Outlined.PersonAdd, stringResource(label), modifier.testTag("profile.friend")) {
        onAction(friendship)
    }
}
