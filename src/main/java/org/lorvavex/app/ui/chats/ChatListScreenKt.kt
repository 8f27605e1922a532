/*
 * Renders the chats tab: a header with a new-message button, the search bar, a connection banner,
 * optional phone, folder and birthday bars, then a loading, error or pull-to-refresh list area,
 * with a floating new-chat button laid over the bottom-end corner. ChatListScreen collects
 * ChatListViewModel state and keeps its own UI state: whether search is open, whether a pull
 * refresh is running, and which chat is waiting for delete confirmation. Small private helpers
 * turn user actions into view-model calls. chatListContent hands the list to ChatList and connects
 * row callbacks to the view model, the ChatFolders instance and the group-call service, both taken
 * from the application container. The button's visibility combines window, search and keyboard
 * checks with the list geometry judged by fabCoversLastRow.
 */
package org.lorvavex.app.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.BrandTitleHeader
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.ConnectionBanner
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.GoldButtonShape
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.LocalTabContext
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.calls.GroupCallService
import org.lorvavex.app.data.ChatFolders
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.FalconFab
import org.lorvavex.app.ui.common.TabContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.data.BotMainApp
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.MiniAppRef
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ListCard
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.data.PhoneInput
import org.lorvavex.app.data.PhoneNumbers

/**
 * The vertical gap between the tab's bottom inset and the button. It is used both in chatsFab's
 * bottom padding and in the clearance band computed in ChatListScreen, so the two stay aligned.
 */
private val FAB_GAP = 12.dp
/**
 * The button height counted in the clearance band. It is not passed to FalconFab, so it has to be
 * kept in step with that button's real size, or the cover check will trigger too early or too
 * late.
 */
private val FAB_SIZE = 56.dp

/**
 * Main chat list surface.
 *
 * Collects its state from [vm]; calls back through [onOpenChat],
 * [onNewChat], [onOpenStory], [onCreateStory], and [onOpenChannelPreview].
 *
 * Visuals: BrandTitleHeader, search bar, connection banner, optional folder/birthday bars,
 * PullToRefreshBox, and an animated FAB.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ChatListScreen(
    vm: ChatListViewModel,
    modifier: Modifier = Modifier,
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    onOpenChannelPreview: (String) -> Unit = {},
) {
    // Every read of state below uses this snapshot, and each new emission from the view model
    // recomposes the screen.
    val state by vm.state.collectAsState()
    val colors = Falcon.colors
    val context = LocalContext.current
    // The tab context supplies scrollToTop, bottomInset, navigate, push and openMyProfile for this
    // screen.
    val ctx = LocalTabContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Row-level "selection" drives a confirmation bottom sheet (not a centered dialog);
    // searchOpen / pullRefreshing are UI state that survives recomposition.
    var selectedChat by remember { mutableStateOf<Chat?>(null) }
    var searchOpen by remember { mutableStateOf(false) }
    var pullRefreshing by remember { mutableStateOf(false) }
    // pullState tracks the drag gesture only; the spinner's refreshing flag is the separate
    // pullRefreshing value set by startRefresh.
    val pullState = rememberPullToRefreshState()
    val searchFocus = remember { FocusRequester() }
    // This is keyed on context, so the lookup runs again only when the context changes.
    // runCatching plus getOrNull turns any failure while reaching the container into null, and
    // folder removal then does nothing because of folders?.remove.
    val folders = remember(context) {
        runCatching { (context.applicationContext as? FalconApp)?.container?.folders }.getOrNull()
    }
    // Group-call source. Null-safe DI lookup so a partially wired context can't crash the chat list.
    val groupCalls = remember(context) {
        runCatching { (context.applicationContext as? FalconApp)?.container?.groupCalls }.getOrNull()
    }

    // System back:
    //  • an open/query search clears FIRST (collapse the field) instead of popping the tab;
    //  • an active folder tab unwinds to All chats before the default bottom-nav back.
    //    Close any open swipe-reveal row on all system navigation paths first.
    BackHandler(enabled = searchOpen || state.query.isNotEmpty()) {
        // This runs only while the field is focused or holds text; clearSearch empties the query,
        // drops focus, hides the keyboard and marks search closed.
        clearSearch(vm, focus, keyboardController, { next -> searchOpen = next })
    }
    // This handler is enabled exactly when the search handler is disabled, so one back press does
    // one step. For example, with a folder selected and query "ab", the first press clears the
    // search and the second resets the folder to All (null).
    BackHandler(enabled = !searchOpen && state.query.isEmpty() && state.folder != null) {
        vm.selectFolder(null)
    }
    CloseSwipeRowOnBack()

    // Scroll back to the top whenever the tab's scroll-to-top counter changes.
    val scrollToTop = ctx.scrollToTop
    val listState = rememberLazyListState()
    // The effect restarts each time the counter value changes. The greater-than-zero check keeps
    // the first composition, when the counter is still 0, from animating the list.
    LaunchedEffect(scrollToTop) {
        if (ctx.scrollToTop > 0) {
            listState.animateScrollToItem(0)
        }
    }

    // myId is null until the current user is known; the fallback keeps the String parameters of
    // the list, rows and call join non-null.
    val myId = state.myId ?: ""
    // The list gets the trimmed query, but searching tests the raw one. So a query of only spaces,
    // "  ", still hides the phone, folder and birthday bars while the list receives "".
    val normalizedQuery = state.query.trim()
    val searching = state.query.isNotEmpty()

    // Setting testTagsAsResourceId on the root exposes every descendant testTag, such as
    // "chats.new" and "chats.fab", as a resource id.
    Box(modifier = modifier.fillMaxSize().background(colors.chatsBackground)
        .semantics { testTagsAsResourceId = true },
        contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            BrandTitleHeader(
                stringResource(R.string.tab_chats),
                state.me,
                state.connected,
                ctx.openMyProfile,
                action = {
                    GoldCircleButton(
                        painter = painterResource(R.drawable.ic_edit_square),
                        contentDescription = stringResource(R.string.a11y_new_message),
                        onClick = onNewChat,
                        // Stable `chats.new` tag, exposed as a resource id for UI automation.
                        modifier = Modifier.testTag("chats.new"),
                        iconSize = 19.dp,
                        style = GoldButtonStyle.Elevated(0.25f),
                        shape = GoldButtonShape.RoundedSquare,
                    )
                },
            )
            // Focus changes of the field write searchOpen. That flag then enables the first back
            // handler, hides the button and turns on suggestions in the list.
            ChatsSearchBar(
                query = state.query,
                onQueryChange = vm::setQuery,
                folders = state.folders,
                selected = state.folder,
                onSelectFolder = vm::selectFolder,
                onManageFolders = { ctx.navigate("folders") },
                focusRequester = searchFocus,
                onFocusChange = { value: Boolean ->
                    searchOpen = value
                },
            )

            ConnectionBanner(state.connected)

            // The card is hidden during search; outside search it still decides for itself whether
            // to show.
            if (!searching) {
                PhoneLoginCard()
            }

            // The bar needs at least one folder and no active search.
            if (state.folders.isNotEmpty() && !searching) {
                // unread(null) is the count for all chats, matching selectFolder(null) meaning
                // All. The onEdit callback removes the tapped folder through onFolderRemoved.
                FolderBar(
                    folders = state.folders,
                    selected = state.folder,
                    totalUnread = state.unread(null),
                    unreadFor = { state.unread(it) },
                    onSelect = vm::selectFolder,
                    onAdd = { ctx.navigate("folders") },
                    onEdit = { folder: ChatFolder -> onFolderRemoved(vm, scope, state, folders, folder) },
                )
            }

            if (!searching) {
                // Tapping a birthday person asks the view model for their personal chat and
                // navigates once it reports the chat id.
                BirthdayBar(
                    people = state.birthdays,
                    onOpen = { birthday: Birthday ->
                        openPersonChat(vm, onOpenChat, birthday)
                    },
                )
            }

            Box(modifier = Modifier.weight(1f)) {
                // Branch order matters. The spinner shows only when there are no chats yet, so
                // cached chats stay visible during a reload. The error block likewise shows only
                // with an empty list; otherwise the list stays up even when an error is set.
                if (state.chats.isEmpty() && state.loading) {
                    LoadingCenter()
                } else if (state.chats.isEmpty() && state.error != null) {
                    // The elvis only satisfies the type checker, since this branch has already
                    // found error non-null; retry calls reloadAll directly, without the pull
                    // indicator.
                    ErrorBlock(text = state.error ?: "", onRetry = { vm.reloadAll() }, modifier = Modifier.padding(top = 32.dp))
                } else {
                    // isRefreshing comes from the local pullRefreshing flag, not state.loading, so
                    // the indicator appears for pull gestures and not for other loads.
                    PullToRefreshBox(
                        isRefreshing = pullRefreshing,
                        state = pullState,
                        onRefresh = { startRefresh(scope, { value: Boolean ->
                            pullRefreshing = value
                        }, vm) },
                        indicator = { PullToRefreshIndicator(state = pullState, refreshing = pullRefreshing, colors = colors) },
                    ) {
                        chatListContent(
                            vm = vm,
                            listState = listState,
                            myId = myId,
                            query = normalizedQuery,
                            focus = focus,
                            keyboardController = keyboardController,
                            onOpenChat = onOpenChat,
                            openChannelPreview = onOpenChannelPreview,
                            onOpenStory = onOpenStory,
                            onCreateStory = onCreateStory,
                            tab = ctx,
                            scope = scope,
                            folders = folders,
                            groupCalls = groupCalls,
                            context = context,
                            state = state,
                            onSearchOpenChange = { value: Boolean -> searchOpen = value },
                            searchOpen = searchOpen,
                            onConfirmDelete = { chat: Chat? -> selectedChat = chat },
                        )
                    }
                }
            }
        }

        // FAB overlaying the list at the bottom-end corner.
        // Clearance band: bottom inset plus the gap above it plus the FAB itself.
        val fabClearancePx = with(LocalDensity.current) {
            (ctx.bottomInset + FAB_GAP + FAB_SIZE).roundToPx()
        }
        // Hide the FAB when it would cover the last visible row.
        val fabCovered by remember(listState, fabClearancePx) {
            // derivedStateOf reads layoutInfo on every layout pass but notifies only when the
            // Boolean flips. The remember keys rebuild it when the list state or the clearance
            // changes. Example: total 5, first 0, last 4, lastBottom 900, viewportEnd 1000,
            // fabZone 200 gives 900 > 800, so covered is true and the button hides.
            derivedStateOf {
                val layout = listState.layoutInfo
                val first = layout.visibleItemsInfo.firstOrNull()
                val last = layout.visibleItemsInfo.lastOrNull()
                // The empty-state item is never treated as a row the FAB could cover.
                first != null && last != null && last.key != "empty" &&
                    fabCoversLastRow(
                        firstVisible = first.index,
                        lastVisible = last.index,
                        total = layout.totalItemsCount,
                        lastBottom = last.offset + last.size,
                        viewportEnd = layout.viewportEndOffset,
                        fabZone = fabClearancePx,
                    )
            }
        }
        // Despite the name, true means the button may show. That requires the isShortWindow check
        // to be false, search closed, an empty query and no visible on-screen keyboard.
        val hideFabForNarrowOrKeyboard =
            !isShortWindow() && !searchOpen && state.query.isEmpty() && !WindowInsets.isImeVisible
        // Both conditions must hold; once the list is scrolled so its first item is off screen,
        // fabCoversLastRow is false and only the window, search and keyboard checks decide.
        val fabVisible = hideFabForNarrowOrKeyboard && !fabCovered
        // Entering and leaving both take 150 ms, scaling from or to zero while fading, anchored to
        // the Box's bottom-end corner.
        AnimatedVisibility(
            visible = fabVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = scaleIn(tween(150), initialScale = 0f) + fadeIn(tween(150)),
            exit = scaleOut(tween(150), targetScale = 0f) + fadeOut(tween(150)),
        ) {
            chatsFab(
                onNewChat = onNewChat,
                tabContext = ctx,
            )
        }
    }

    // The sheet stays open while selectedChat is non-null. Dismissing it clears the selection, and
    // the destructive action deletes the chat and then clears the selection.
    selectedChat?.let { chat ->
        FalconConfirmSheet(
            actions = listOf(ConfirmAction(
                title = stringResource(R.string.chat_swipe_delete),
                destructive = true,
                onClick = { deleteSelectedChat(vm, chat) { next -> selectedChat = next } },
            )),
            onDismiss = { selectedChat = null },
            title = stringResource(R.string.chat_delete_title),
            message = stringResource(R.string.chat_delete_message),
        )
    }
}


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

/**
 * This is shared by the search back handler and by opening a chat from the list, so leaving the
 * list through a row always resets the search first.
 */
private fun clearSearch(
    model: ChatListViewModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    setSearchOpen: (Boolean) -> Unit,
) {
    model.setQuery("")
    focusManager.clearFocus()
    keyboard?.hide()
    setSearchOpen(false)
}

/**
 * If the removed folder is the selected one, selection goes back to All first, so the list is not
 * left filtering by a folder about to disappear. The removal itself runs in a coroutine and does
 * nothing when folders is null.
 */
private fun onFolderRemoved(
    model: ChatListViewModel,
    scope: CoroutineScope,
    chatListState: ChatListState,
    folders: ChatFolders?,
    folder: ChatFolder,
) {
    if (chatListState.folder == folder.id) {
        model.selectFolder(null)
    }
    scope.launch { folders?.remove(folder.id) }
}

/**
 * The view model resolves the person's id to a chat and calls back with that chat's id, which is
 * then passed to the navigation callback.
 */
private fun openPersonChat(
    model: ChatListViewModel,
    navigateToChat: (String) -> Unit,
    person: Birthday,
) {
    model.openPersonalChat(person.id) { navigateToChat(it) }
}

/**
 * The flag is set to true synchronously so the indicator shows on the same frame as the gesture.
 * It is set back to false in the coroutine once reloadAll returns.
 */
private fun startRefresh(
    scope: CoroutineScope,
    refreshing: (Boolean) -> Unit,
    model: ChatListViewModel,
) {
    refreshing(true)
    scope.launch { model.reloadAll(); refreshing(false) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.PullToRefreshIndicator(
    state: PullToRefreshState,
    refreshing: Boolean,
    colors: FalconColors,
) {
    // The spinner is pinned to the top centre of the refresh box and uses the chats palette's
    // elevated and gold colours.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = refreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = colors.chatsElevated,
        color = colors.chatsGold,
    )
}

/**
 * Adapts screen-level state to ChatList and keeps the open context-menu chat id locally. The row
 * callbacks are wrapped in remember with their inputs as keys, so ChatList gets the same lambda
 * instances across recompositions until one of those inputs changes.
 */
@Composable
private fun chatListContent(
    vm: ChatListViewModel,
    listState: LazyListState,
    myId: String,
    query: String,
    focus: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onOpenChat: (String) -> Unit,
    openChannelPreview: (String) -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    tab: TabContext,
    scope: CoroutineScope,
    folders: ChatFolders?,
    groupCalls: GroupCallService?,
    context: Context,
    state: ChatListState,
    searchOpen: Boolean,
    onSearchOpenChange: (Boolean) -> Unit,
    onConfirmDelete: (Chat?) -> Unit,
) {
    // The chat whose context menu is open, if any.
    var menuFor by remember { mutableStateOf<String?>(null) }
    // Suggestions are requested when the field is focused but still empty; once text is typed, the
    // list shows search results instead.
    ChatList(
        state = state,
        model = vm,
        listState = listState,
        myId = myId,
        query = query,
        suggestions = searchOpen && state.query.isEmpty(),
        menuFor = menuFor,
        onMenu = { menuFor = it },
        onOpenChat =
            remember(vm, focus, keyboardController, onOpenChat) {
                { chatId: String ->
                    clearSearch(vm, focus, keyboardController, onSearchOpenChange)
                    // Search is cleared before navigating, so coming back from the chat shows the
                    // unfiltered list.
                    onOpenChat(chatId)
                }
            },
        onOpenChannelPreview = openChannelPreview,
        onOpenStory = onOpenStory,
        onCreateStory = onCreateStory,
        onOpenArchive = remember(tab) { { tab.push("archive") } },
        onDelete = onConfirmDelete,
        onToggleFolder =
            remember(scope, folders) {
                { folder: ChatFolder, chatId: String ->
                    scope.launch { toggleChatInFolder(folders, folder, chatId) }
                    // The explicit Unit makes the lambda return Unit instead of the Job from
                    // launch, matching the callback type.
                    Unit
                }
            },
        onJoinCall =
            remember(groupCalls, myId, context) {
                { chat: Chat ->
                    groupCalls?.join(
                        chat.id,
                        rowTitle(chat, myId, context.resources),
                        video = false,
                    )
                    // When groupCalls is null nothing is joined; the explicit Unit discards
                    // whatever join returns.
                    Unit
                }
            },
    )
}

/**
 * The bottom padding is bottomInset plus FAB_GAP, the same terms ChatListScreen uses for
 * fabClearancePx, with FAB_SIZE added there for the button itself.
 */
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

/**
 * The chat is deleted first and the selection cleared afterwards, which closes the confirmation
 * sheet.
 */
private fun deleteSelectedChat(
    model: ChatListViewModel,
    chat: Chat,
    setSelected: (Chat?) -> Unit,
) {
    model.deleteChat(chat.id)
    setSelected(null)
}

/**
 * Wraps a ChatRow in ChatSwipeActions, whose pin, mute and archive actions go straight to the view
 * model for this chat id. The row's preview uses the typing text and any draft held in the list
 * state, and a long press reports the chat id for selection. An open capsule is added only when
 * open is non-null.
 */
@Composable
private fun ChatListRow(
    chat: Chat,
    myId: String,
    state: ChatListState,
    model: ChatListViewModel,
    open: BotOpen?,
    tabContext: TabContext,
    onOpenChat: () -> Unit,
    onToggleSelection: (String) -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources

    ChatSwipeActions(
        content = {
            ChatRow(
                chat = chat,
                myId = myId,
                previewTypingText = state.typingText(chat.id, resources),
                previewDraft = state.drafts[chat.id].orEmpty(),
                onClick = onOpenChat,
                onLongClick = { onToggleSelection(chat.id) },
                currentMenuContent = if (open == null) null else {
                    {
                        // The when covers both BotOpen cases: an app shows its own name, and
                        // MyBots shows the localized bots title.
                        val label = when (open) {
                            is BotOpen.App -> open.app.name
                            BotOpen.MyBots -> stringResource(R.string.mybots_title)
                        }
                        ChatRowOpenCapsule(chat.id, label) {
                            // Tapping the capsule launches the bot's main mini app, or for MyBots
                            // pushes the "my-bots" route on the current tab.
                            when (open) {
                                is BotOpen.App -> openMainApp(context, open.app)
                                BotOpen.MyBots -> tabContext.push("my-bots")
                            }
                        }
                    }
                }
            )
        },
        onTogglePin = { model.togglePin(chat.id) },
        onSetMute = { seconds -> model.setMute(chat.id, seconds) },
        onArchive = { model.toggleArchive(chat.id) },
    )
}

// Launches the bot's main mini app; silently does nothing when the app container is unavailable.
internal fun openMainApp(context: Context, app: BotMainApp) {
    val container = runCatching { (context.applicationContext as? FalconApp)?.container }.getOrNull() ?: return
    // The request tags its source as "list" and carries a MiniAppRef hint built from the app's id,
    // short name and name next to the app id.
    container.miniApps.open(MiniAppLaunchRequest(
        source = "list",
        appId = app.id,
        hint = MiniAppRef(
            app.id,
            app.shortName,
            app.name
        )
    ))
}

/**
 * A compact suggestion card with a 30 dp avatar and a one-line, ellipsized title built by
 * rowTitle. Its test tag includes the chat id, so each suggestion can be found on its own.
 */
@Composable
fun SuggestionRow(chat: Chat, myId: String, onClick: () -> Unit) {
    val colors = Falcon.colors
    val resources = LocalContext.current.resources
    val name = rowTitle(chat, myId, resources)
    ListCard(
        onClick = onClick,
        PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        innerPadding = PaddingValues(start = 14.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
        modifier = Modifier.testTag("search.suggestion.${chat.id}")
    ) {
        // weight(1f) lets the avatar-and-title row take the card's free width, so long titles
        // ellipsize instead of pushing past the edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The favourites look is chosen when the chat's type is exactly "favorites".
            Avatar(
                id = rowAvatarId(chat, myId),
                name = name,
                path = chat.avatarUrl(myId),
                size = 30.dp,
                isFavorites = chat.type == "favorites"
            )
            Text(
                text = name,
                style = FalconType.body,
                color = colors.chatsText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Returns one of two fixed ARGB values depending on the dark-theme flag. It only reads composition
 * locals, which is why it can be ReadOnlyComposable.
 */
@Composable
@ReadOnlyComposable
internal fun systemRed(): Color =
    Color(if (Falcon.colors.isDark) 0xFFFF453A else 0xFFFF3B30)

/** One-time card to attach a phone number, shown while the phone-login flow is on,
 *  the account's phone isn't verified yet, and it hasn't been dismissed. Confirming opens the
 *  phone tab and marks the card seen so it won't resurface. */
@Composable
private fun PhoneLoginCard() {
    val context = LocalContext.current
    val tab = LocalTabContext.current
    // The container is resolved once per context; when it is missing the function returns before
    // collecting any flow, so the card never appears.
    val container = remember(context) { (context.applicationContext as? FalconApp)?.container }
    if (container == null) return
    val state by PhoneFeature.state.collectAsState()
    val me by container.me.collectAsState()
    // Local flag so confirming or dismissing hides the card immediately.
    var shown by remember { mutableStateOf(PhoneFeature.cardShown(context)) }
    val user = me
    // All four must hold: the feature state is On, the card has not been marked shown, the user is
    // loaded, and phoneVerifiedAt is null or blank.
    val eligible = state == PhoneFeature.State.On && !shown && user != null &&
        user.phoneVerifiedAt.isNullOrBlank()
    if (!eligible) return
    // The stored phone is reduced to its digits and looked up by dial code; the match's two parts
    // become a PhoneInput that is masked. If the phone is blank or no dial code matches, phone is
    // null and the generic text is used.
    val phone = user?.phone?.takeIf { it.isNotBlank() }?.let {
        PhoneNumbers.byDial(it.filter(Char::isDigit))?.let { found -> PhoneNumbers.masked(PhoneInput(found.first, found.second)) }
    }
    Box(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)) {
        // The primary action opens the phone flow, the secondary one only dismisses; both persist
        // the dismissal.
        org.lorvavex.app.ui.settings.ReminderCard(
            icon = Icons.Filled.Phone,
            title = stringResource(R.string.phone1_card_title),
            text = if (phone != null) stringResource(R.string.phone1_card_text_known, phone)
            else stringResource(R.string.phone1_card_text),
            primaryLabel = stringResource(R.string.phone1_card_confirm),
            onPrimary = remember(context, tab) {
                {
                    // The persisted mark keeps the card away on later launches, the local flag
                    // hides it at once, and only then is the phone route pushed.
                    PhoneFeature.markCardShown(context)
                    shown = true
                    tab.push("phone")
                }
            },
            modifier = Modifier.testTag("chats.phoneCard"),
            iconTint = Falcon.colors.accent,
            secondaryLabel = stringResource(R.string.action_not_now),
            onSecondary = remember(context) { { PhoneFeature.markCardShown(context); shown = true } },
        )
    }
}

/** True when the whole list fits on screen and the last row reaches into the FAB's zone. */
fun fabCoversLastRow(
    firstVisible: Int,
    lastVisible: Int,
    total: Int,
    lastBottom: Int,
    viewportEnd: Int,
    fabZone: Int,
): Boolean = total > 0 && firstVisible == 0 && lastVisible == total - 1 && lastBottom > viewportEnd - fabZone
