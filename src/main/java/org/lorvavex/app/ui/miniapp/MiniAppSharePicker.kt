/*
 * Shows a bottom sheet that turns a mini-app's share request into a message in one of the user's
 * chats. On first composition a launched effect reads the current user id and loads the chats,
 * keeping only distinct chats the user can post to. Until that load finishes, a spinner stands in
 * for the list. Tapping a chat sends the previewed body over the socket and answers the request
 * with true. Dismissing the sheet before any send answers false, and the shared flag keeps those
 * two answers apart.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.canPost
import org.lorvavex.app.data.peer
import org.lorvavex.app.data.title
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.miniapp.MiniAppDialog
import org.lorvavex.app.miniapp.MiniAppSession
import org.lorvavex.app.ui.common.Avatar

/**
 * A mini-app asking to forward text to one of my chats. The full message
 * is shown above the chat list, and picking a chat sends exactly that.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiniAppSharePicker(
    app: AppContainer,
    session: MiniAppSession,
    ask: MiniAppDialog.Share,
) {
    val palette = Falcon.colors
    val context = LocalContext.current
    val res = context.resources
    // The body is the request's text and link joined by a newline, so text "Hi" with link "x"
    // sends "Hi\nx"; the preview and the send both use this same value.
    val text = "${ask.text}\n${ask.link}"
    // Null means still loading and shows the spinner. An empty list, whether from a failed load or
    // from having no postable chats, shows an empty list instead.
    val chats = remember { mutableStateOf<List<Chat>?>(null) }
    // Stays empty until the effect reads the token; canPost, peer, title and avatarUrl all receive
    // this value.
    val myId = remember { mutableStateOf("") }
    // Set by the first tap. It disables every row and stops the dismiss handler from answering
    // false afterwards.
    val shared = remember { mutableStateOf(false) }
    // The Unit key runs this once each time the sheet enters composition. myId is assigned before
    // the chats load, so the filter sees the real id.
    LaunchedEffect(Unit) {
        myId.value = app.tokens.currentUserId() ?: ""
        // Any exception from the chats call becomes an empty list, so the spinner cannot stay up
        // forever. distinctBy keeps the first chat per id, which keeps the LazyColumn item keys
        // below unique.
        chats.value = runCatching { app.api.chats() }.getOrNull()
            ?.distinctBy { it.id }
            ?.filter { it.canPost(myId.value) }
            ?: emptyList()
    }
    // Held as a lambda and invoked inside the sheet's content slot.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .semantics { testTagsAsResourceId = true }
                .testTag("miniapp.share"),
        ) {
            Text(
                stringResource(R.string.miniapp_share_title),
                color = palette.textPrimary,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Text(
                stringResource(R.string.miniapp_share_note),
                color = palette.textSecondary,
                style = TextStyle(fontSize = 13.sp),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
            // What will actually be sent, in full, before any send.
            Text(
                text = text,
                color = palette.chatsText,
                style = TextStyle(fontSize = 15.sp),
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.chatBarSurface)
                    .heightIn(max = 168.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp)
                    .testTag("miniapp.share.preview"),
            )
            // Reading chats.value here makes the column recompose when the effect stores its
            // result.
            val list = chats.value
            if (list == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = palette.accent,
                    )
                }
            } else {
                // The height cap keeps the title, note and preview on screen when there are many
                // chats.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                    items(list, key = { it.id }) { chat ->
                        val enabled = !shared.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = enabled) {
                                    // Set before sending, so the recomposition disables all rows
                                    // and a second tap cannot send the message twice.
                                    shared.value = true
                                    app.socket.sendMessage(chat.id, text)
                                    // Reports success to the mini-app; nothing here closes the
                                    // sheet itself.
                                    ask.answer(true)
                                }
                                .padding(horizontal = 20.dp, vertical = 9.dp)
                                .testTag("miniapp.share.chat"),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // When there is no peer, the avatar falls back to the chat's own id.
                            val peer = chat.peer(myId.value)
                            Avatar(
                                id = peer?.id ?: chat.id,
                                name = chat.title(myId.value, res),
                                path = chat.avatarUrl(myId.value),
                                size = 40.dp,
                            )
                            Text(
                                text = chat.title(myId.value, res),
                                color = palette.textPrimary,
                                style = TextStyle(fontSize = 16.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
    // Dismissal answers false only if no chat was picked, so one request is never reported as both
    // sent and cancelled. skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = { if (!shared.value) ask.answer(false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.surfaceSecondary,
    ) { content() }
}
