package org.lorvavex.app.ui.chats

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.avatarUrl

/** The list's card for a group call in progress: the title opens the chat, the rest joins. */
@Composable
fun OngoingCallRow(
    call: OngoingGroupCall,
    myId: String,
    resources: Resources,
    onOpen: (String) -> Unit,
    onJoin: (Chat) -> Unit,
) {
    GroupCallCard(
        chatId = call.chat.id,
        title = rowTitle(call.chat, myId, resources),
        avatar = call.chat.avatarUrl(myId),
        participants = call.people,
        onOpen = remember(onOpen, call) { CallOpenChat(onOpen, call) },
        onJoin = remember(onJoin, call) { CallJoin(onJoin, call) },
    )
}
