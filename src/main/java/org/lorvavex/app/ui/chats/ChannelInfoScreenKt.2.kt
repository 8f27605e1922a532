package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.chatInvites
import org.lorvavex.app.data.inviteUrl
import org.lorvavex.app.data.mainInvite
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

@Composable
fun ChannelInfoScreen(container: AppContainer, groups: GroupsController?, chatId: String, onBack: () -> Unit,
                      openChat: (Chat) -> Unit, mediaViewer: (List<MediaItem>, Int) -> Unit) {
    val context = LocalContext.current
    var chat by remember { mutableStateOf<Chat?>(null) }
    var meId by remember { mutableStateOf("") }
    var loadError by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf<LinkState>(LinkState.Loading) }
    var latestPost by remember { mutableStateOf<Message?>(null) }

    suspend fun reloadLatest() {
        // On failure the previous latestPost is kept.
        runCatching { container.api.messages(chatId, 20) }.onSuccess { list ->
            latestPost = latestChannelPost(list)
        }
    }

    // A public channel already carries its address; otherwise the link comes either from a
    // stored invite code checked against the server, or from the chat's invite list.
    suspend fun loadLink(fetchIfMissing: Boolean) {
        val current = chat
        val publicAddress = current?.let { publicLinkState(it) }
        if (publicAddress != null) {
            link = publicAddress
            return
        }
        if (!fetchIfMissing) {
            val code = ChannelLinks.code(context, chatId)
            // A stored code is used only when its preview resolves to this same chat. A failed
            // preview or a code for another chat gives None, not Failed.
            link = if (code != null && runCatching { container.api.invitePreview(code) }.getOrNull()?.chatId == chatId) {
                LinkState.Ready(inviteUrl(code))
            } else LinkState.None
            return
        }
        // Unlike the stored-code path, a failure here shows Failed rather than None.
        runCatching { container.api.chatInvites(chatId) }.onSuccess { invites ->
            val invite = invites.mainInvite()
            link = if (invite != null) LinkState.Ready(invite.url) else LinkState.None
        }.onFailure { link = LinkState.Failed }
    }

    suspend fun reload(silent: Boolean) {
        val userId = container.tokens.currentUserId()
        // With no signed-in user, meId becomes the empty string.
        meId = userId ?: ""
        // A failed refresh keeps the chat already shown. Only a first-load failure replaces the
        // screen with loadError.
        runCatching { container.api.chat(chatId) }
            .onSuccess { got -> chat = got; loadError = null }
            .onFailure { e ->
                if (chat == null) loadError = e.explain(context, R.string.error_load)
                else if (!silent) Notices.show(e.explain(context, R.string.group_update_failed))
            }
    }

    LaunchedEffect(chatId) {
        reload(silent = false)
        // If the first load failed, the link and latest post are never fetched and the error state
        // stays on screen.
        if (chat == null) return@LaunchedEffect
        loadLink(false)
        reloadLatest()
    }
}
