package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.calls.GroupCallService
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.ChatFolders
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.FalconFab
import org.lorvavex.app.ui.common.TabContext

/**
 * Added on top of the tab bar inset, e.g. an inset of 56.dp gives 68.dp of bottom padding.
 */
private val FAB_GAP = 12.dp

private fun selectedChatValue(state: MutableState<Chat?>): Chat? = state.value

private fun queryValue(state: MutableState<String>): String = state.value

private fun setSearchActive(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun searchActiveValue(state: MutableState<Boolean>): Boolean = state.value

private fun refreshingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun clearSearch(
    model: ChatListViewModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchActive: MutableState<Boolean>,
) {
    // The query goes back to empty, which also lets recents show again the next time search opens.
    model.setQuery("")
    focusManager.clearFocus()
    keyboard?.hide()
    setSearchActive(searchActive, false)
}

private fun onFolderRemoved(
    model: ChatListViewModel,
    scope: CoroutineScope,
    chatListState: State<ChatListState>,
    folders: ChatFolders,
    folder: ChatFolder,
) {
    // Clear the selection first if the removed folder is the one being shown, so the list never
    // stays filtered on a folder that is being deleted.
    if (chatListValue(chatListState).folder == folder.id) {
        model.selectFolder(null)
    }
    // Deleting the folder's chats is suspending work, so it runs in the scope after the
    // synchronous selection reset above.
    scope.launch { deleteFolderChats(folders, folder) }
}

private fun openPersonChat(
    model: ChatListViewModel,
    navigateToChat: (Chat) -> Unit,
    person: Birthday,
) {
    model.openPersonalChat(person.id) { navigateToChat(it) }
}

private fun startRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    model: ChatListViewModel,
) {
    // The flag is set before the launch so the indicator appears on this frame rather than only
    // once the coroutine is dispatched.
    setRefreshing(refreshing, true)
    scope.launch { refreshChatList(model, refreshing) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.PullToRefreshIndicator(
    refreshing: MutableState<Boolean>,
    colors: FalconColors,
) {
    PullToRefreshDefaults.Indicator(
        state = rememberPullToRefreshState(),
        isRefreshing = refreshingValue(refreshing),
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = colors.chatsElevated,
        color = colors.chatsGold,
    )
}

/**
 * Callbacks are remembered with their captured values as keys, so ChatList gets the same lambda
 * instances across recompositions until one of those values changes.
 */
@Composable
private fun pullToRefreshContent(
    model: ChatListViewModel,
    listState: LazyListState,
    myId: String,
    you: String,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onTileSelected: (String) -> Unit,
    onSearchSubmitted: (String) -> Unit,
    openSearchResult: (String) -> Unit,
    onNewChat: () -> Unit,
    tabContext: TabContext,
    scope: CoroutineScope,
    chatFolders: ChatFolders,
    callJoiner: GroupCallService?,
    appContext: Context,
    chatListState: State<ChatListState>,
    isSearching: MutableState<Boolean>,
    query: MutableState<String>,
    selectedChatId: MutableState<Chat?>,
): Unit =
    ChatList(
        state = chatListValue(chatListState),
        model = model,
        listState = listState,
        myId = myId,
        you = you,
        showRecents = searchActiveValue(isSearching) && chatListValue(chatListState).query.isEmpty(),
        query = queryValue(query),
        onQueryChange = remember { { setQueryValue(query, it) } },
        onSearchResultSelected =
            remember(model, focusManager, keyboard, onTileSelected) {
                { chatId: String ->
                    clearSearch(model, focusManager, keyboard, isSearching)
                    // Search is reset (query emptied, focus cleared, keyboard hidden, search
                    // inactive) before the callback runs, so the chosen tile opens with no search
                    // state left over.
                    onTileSelected(chatId)
                }
            },
        onQuerySubmitted =
            remember(model, focusManager, keyboard, onSearchSubmitted) {
                { id: String ->
                    clearSearch(
                        model,
                        focusManager,
                        keyboard,
                        isSearching,
                    )
                    // Same ordering as result selection: search state is cleared before the
                    // submitted id is handed on.
                    onSearchSubmitted(id)
                }
            },
        openSearchResult = openSearchResult,
        onNewChat = onNewChat,
        onOpenArchive = remember(tabContext) { { tabContext.push("archive") } },
        onTileSelected = remember { { selectedChatId.value = it } },
        moveToFolder =
            remember(scope, chatFolders) {
                { folder: ChatFolder, chatId: String ->
                    scope.launch { addChatToFolder(chatFolders, folder, chatId) }
                    // launch returns a Job; the explicit Unit keeps the lambda's result Unit.
                    Unit
                }
            },
        onJoinCall =
            remember(callJoiner, myId, appContext) {
                { chat: Chat ->
                    callJoiner?.join(
                        chat.id,
                        rowTitle(chat, myId, appContext.resources),
                        audioOnly = false,
                    )
                    // When callJoiner is null nothing is joined; the explicit Unit discards
                    // whatever join returns.
                    Unit
                }
            },
    )

@Composable
private fun chatsFab(
    onNewChat: () -> Unit,
    tabContext: TabContext,
): Unit =
    FalconFab(
        onClick = onNewChat,
        contentDescription = stringResource(R.string.a11y_new_message),
        modifier =
            Modifier
                .padding(end = 16.dp, bottom = tabContext.bottomInset + FAB_GAP)
                .testTag("chats.fab"),
    )

private fun deleteSelectedChat(
    model: ChatListViewModel,
    chat: Chat,
    selectedChatId: MutableState<Chat?>,
) {
    model.deleteChat(chat.id)
    // Selection is cleared after the delete request so nothing keeps pointing at the removed chat.
    setSelectedChat(selectedChatId, null)
}
