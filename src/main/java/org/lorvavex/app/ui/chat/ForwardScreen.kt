/*
 * Lets the user pick a chat to forward a message into, and sends each forwarded copy over the
 * socket. ForwardScreen loads the current user id and the chat list once, shows a spinner until
 * the list arrives, then builds one lazy row per chat through ForwardItemContent. That row content
 * receives the batch, the finish callback, the sent flag and the user id. forward builds each
 * outgoing copy, carrying over content, type and media and pointing back to the first sender and
 * the source message id.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Attachment
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconTopBar

/**
 * Sends a copy of [original] to [toChatId], keeping its text and media and naming where it came
 * from.
 */
internal fun forward(app: AppContainer, original: Message, toChatId: String) {
    // forwardedFromId keeps the earliest sender: a message that was itself forwarded passes on its
    // forwardedFromId, otherwise its senderId is used. forwardedFromMsgId is always this message's
    // own id.
    app.socket.sendMessage(
        toChatId,
        original.content,
        type = original.type,
        attachments = original.media.map {
            // Each media item is copied field by field into an Attachment that reuses the same
            // url.
            Attachment(it.url, it.type, it.filename, it.size, it.duration, it.width, it.height, it.thumbnail)
        },
        forwardedFromId = original.forwardedFromId ?: original.senderId,
        forwardedFromMsgId = original.id,
    )
}

/**
 * Picks the chat to forward [message] to (with its whole album when [ForwardBatch] holds one).
 * Forwarding to the chat it came from calls [onDone]; to any other chat, [onOpenChat] with its id.
 */
@Composable
fun ForwardScreen(
    app: AppContainer,
    message: Message,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onOpenChat: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = Falcon.colors
    var chats by remember { mutableStateOf<List<Chat>?>(null) }
    // myId and sent are kept as State objects rather than delegated variables, so they are handed
    // as whole objects to ForwardItemContent.
    val myId = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    // Keyed on message.id. When ForwardBatch.peek gives null, only this one message forms the
    // batch.
    val batch = remember(message.id) { ForwardBatch.peek(message.id) ?: listOf(message) }
    // Runs once when the screen enters composition; myId is set before the chat list is fetched. A
    // failing chats() call yields an empty list, so the spinner gives way to an empty list rather
    // than an error.
    LaunchedEffect(Unit) {
        myId.value = app.tokens.currentUserId()
        chats = runCatching { app.api.chats() }.getOrDefault(emptyList())
    }
    // Remembered per source chat id. Picking the chat the message came from calls onDone; any
    // other id goes to onOpenChat.
    val finish: (String) -> Unit = remember(message.chatId) {
        { id -> if (id == message.chatId) onDone() else onOpenChat(id) }
    }
    Column(Modifier.fillMaxSize().background(colors.surface).testTag("forward.screen")) {
        FalconTopBar(onBack = onBack, title = {
            Text(
                stringResource(R.string.forward_title),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        })
        val list = chats
        // null means the list is still loading. An empty list after loading shows an empty column
        // instead.
        if (list == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            val row = ForwardItemContent(list, batch, app, finish, colors, sent, context.resources, myId)
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by chat id, so item state and scroll position follow the chat
                // rather than the index.
                items(
                    list.size,
                    key = { index -> list[index].id },
                    contentType = ForwardItemContentTypeAdapter(ForwardNullContentType, list),
                ) { index -> row(this, index) }
            }
        }
    }
}
