package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.tabContentPadding

// Chat list with search filter, de-duplication by chat id and the list items.
@Composable
private fun ChatList(
    state: ChatListState,
    model: ChatListViewModel,
    listState: LazyListState,
    myId: String,
    query: String,
    suggestions: Boolean,
    menuFor: String?,
    onMenu: (String?) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenChannelPreview: (String) -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    onOpenArchive: () -> Unit,
    onDelete: (Chat) -> Unit,
    onToggleFolder: (ChatFolder, String) -> Unit,
    onJoinCall: (Chat) -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val resources = context.resources
    // Only an empty query turns off filtering. A query of just spaces still counts as a search.
    val hasQuery = query.isNotEmpty()
    val ongoingCalls = model.ongoingCalls.collectAsState()
    // Recomputed only when one of these keys changes. hasQuery is derived from query, so it needs
    // no key of its own. The distinctBy below runs outside the cache on every recomposition and
    // keeps the first chat per id, so ids a, b, a become a, b.
    val chats = remember(state.chats, query, state.folder, state.folders, myId) {
        if (!hasQuery) {
            state.visibleChats
        } else {
            // A search covers every chat in state.chats rather than only state.visibleChats.
            state.chats.filter { chat ->
                val title = rowTitle(chat, myId, resources)
                // A chat with no messages gets an empty preview, so only its title or public name
                // can match.
                val preview = chat.messages.lastOrNull()?.let { preview(it, resources) }.orEmpty()
                title.matchesQuery(preview, query) || chat.matchesPublicName(query)
            }
        }
    }.distinctBy { it.id }
    // Counted from all archived chats, whatever the query is.
    val archivedCount = state.archivedChats.count()
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .dismissKeyboardOnScroll()
            .dismissSwipeRowsOnScroll(),
        state = listState,
        contentPadding = tabContentPadding(bottom = 76.dp)
    ) {
        chatListItems(
            suggestions = suggestions,
            state = state,
            hasQuery = hasQuery,
            archivedCount = archivedCount,
            chats = chats,
            colors = colors,
            myId = myId,
            onOpenChat = onOpenChat,
            onOpenStory = onOpenStory,
            onCreateStory = onCreateStory,
            ongoingCalls = ongoingCalls,
            resources = resources,
            onJoinCall = onJoinCall,
            onOpenArchive = onOpenArchive,
            model = model,
            menuFor = menuFor,
            onMenu = onMenu,
            onDelete = onDelete,
            onToggleFolder = onToggleFolder
            ,
            onOpenChannelPreview = onOpenChannelPreview
        )
    }
}
