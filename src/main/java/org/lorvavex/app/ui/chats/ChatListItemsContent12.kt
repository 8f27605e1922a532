package org.lorvavex.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder

// Row content for one chat; the row callbacks are remembered per chat.
fun ChatListItemsContent12(
    items: List<Any?>,
    state: ChatListState,
    vm: ChatListViewModel,
    myId: String,
    menuFor: String?,
    onMenu: (String?) -> Unit,
    onOpenChat: (String) -> Unit,
    onDelete: (Chat) -> Unit,
    onToggleFolder: (ChatFolder, String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chat = items[index] as Chat
    ChatListRow(
        chat,
        state,
        vm,
        myId,
        menuFor == chat.id,
        onMenu,
        remember(onOpenChat, chat) { ChatRowOpenChat(onOpenChat, chat) },
        remember(onDelete, chat) { ChatRowDelete(onDelete, chat) },
        remember(onToggleFolder, chat) { ChatRowToggleFolder(onToggleFolder, chat) },
        Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null),
    )
}
