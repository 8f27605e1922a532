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

/**
 * FAB_GAP and FAB_SIZE feed the clearance band below. Keep them in step with the FAB's actual
 * placement and size, or the hide-on-cover check drifts.
 */
private val FAB_GAP = 12.dp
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
    val state by vm.state.collectAsState()
    val colors = Falcon.colors
    val context = LocalContext.current
    val ctx = LocalTabContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Row-level "selection" drives a confirmation bottom sheet (not a centered dialog);
    // searchOpen / pullRefreshing are UI state that survives recomposition.
    var selectedChat by remember { mutableStateOf<Chat?>(null) }
    var statusRowToConfirmDelete by remember { mutableStateOf<StatusRowConfirmation?>(null) }
    var searchOpen by remember { mutableStateOf(false) }
    var pullRefreshing by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // Null when the application isn't a FalconApp or the container lookup throws. Keyed on context
    // so it is looked up again only when the context changes.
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
        // The setter is passed in so the helper can also collapse the search field, not just clear
        // the query.
        clearSearch(vm, focus, keyboardController, { next -> searchOpen = next })
    }
    // This condition is the exact negation of the search handler's, so only one of the two
    // handlers is enabled at a time. Their registration order therefore never decides which one
    // runs.
    BackHandler(enabled = !searchOpen && state.query.isEmpty() && state.folder != null) {
        vm.selectFolder(null)
    }
    CloseSwipeRowOnBack()

    // Scroll back to the top whenever the tab's scroll-to-top counter changes.
    val scrollToTop = ctx.scrollToTop
    val listState = rememberLazyListState()
    // Keyed on the counter value, so each change re-runs the effect. The `> 0` check keeps the
    // first composition, where the counter is still zero, from scrolling.
    LaunchedEffect(scrollToTop) {
        if (ctx.scrollToTop > 0) {
            listState.animateScrollToItem(0)
        }
    }

    val myId = state.myId ?: ""
    // Trimmed so leading or trailing spaces don't change what the list matches.
    val normalizedQuery = state.query.trim()
    // searching uses the raw query, so a whitespace-only query still hides the cards and bars.
    // Matching uses the trimmed normalizedQuery.
    val searching = state.query.isNotEmpty()

    // Exposes the testTag values in this subtree, such as `chats.new`, as resource ids.
    Box(modifier = modifier.fillMaxSize().background(colors.chatsBackground)
        .semantics { testTagsAsResourceId = true },
        contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            BrandTitleHeader(
                stringResource(R.string.tab_chats),
                state.me,
                state.connected,
                ctx.openMyProfile,
                trailing = {
                    GoldCircleButton(
                        icon = painterResource(R.drawable.ic_edit_square),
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
            ChatsSearchBar(
                query = state.query,
                onQuery = vm::setQuery,
                folders = state.folders,
                selectedFolder = state.folder,
                onSelectFolder = vm::selectFolder,
                onOpenFolders = { ctx.navigate("folders") },
                focus = searchFocus,
                onSearchOpenChange = { value: Boolean ->
                    searchOpen = value
                },
            )

            ConnectionBanner(state.connected)

            if (!searching) {
                PhoneLoginCard()
            }

            // The folder bar needs at least one folder and is hidden during search. totalUnread
            // passes null to count across all chats.
            if (state.folders.isNotEmpty() && !searching) {
                FolderBar(
                    folders = state.folders,
                    selected = state.folder,
                    totalUnread = state.unread(null),
                    unreadFor = { state.unread(it) },
                    onSelect = vm::selectFolder,
                    onAdd = { ctx.navigate("folders") },
                    onEdit = { folder: ChatFolder -> openChatsWorkspace(vm, scope, state, folders, folder) },
                )
            }

            if (!searching) {
                BirthdayBar(
                    birthdays = state.birthdays,
                    onBirthday = { birthday: Birthday ->
                        onBirthdayClick(vm, onOpenChat, birthday)
                    },
                )
            }

            Box(modifier = Modifier.weight(1f)) {
                // Loading and error take the whole area only while there are no chats. With chats
                // present, the list and pull-to-refresh stay visible even if loading or error is
                // set. Loading is checked before error.
                if (state.chats.isEmpty() && state.loading) {
                    LoadingCenter()
                } else if (state.chats.isEmpty() && state.error != null) {
                    ErrorBlock(text = state.error ?: "", onRetry = { vm.reloadAll() }, modifier = Modifier.padding(top = 32.dp))
                } else {
                    // The spinner follows the local pullRefreshing flag that refreshChats sets,
                    // not state.loading, so background reloads don't show the pull indicator.
                    PullToRefreshBox(
                        isRefreshing = pullRefreshing,
                        onRefresh = { refreshChats(scope, { value: Boolean ->
                            pullRefreshing = value
                        }, vm) },
                        indicator = { pullToRefreshContent(colors = colors, refreshing = pullRefreshing) },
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
                            onConfirmStatusRow = { pending: StatusRowConfirmation? -> statusRowToConfirmDelete = pending },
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
            // derivedStateOf recomposes only when the Boolean result flips, not on every scroll
            // frame that changes layoutInfo.
            derivedStateOf {
                val layout = listState.layoutInfo
                val first = layout.visibleItemsInfo.firstOrNull()
                val last = layout.visibleItemsInfo.lastOrNull()
                // The empty-state item is never treated as a row the FAB could cover.
                first != null && last != null && last.key != "empty" &&
                    fabCoversLastRow(
                        firstVisibleIndex = first.index,
                        lastVisibleIndex = last.index,
                        totalItemsCount = layout.totalItemsCount,
                        lastItemBottomPx = last.offset + last.size,
                        viewportEndPx = layout.viewportEndOffset,
                        fabClearancePx = fabClearancePx,
                    )
            }
        }
        // True only when the window is not short, search is closed, the query is empty and the IME
        // is hidden. Any of these makes the FAB invisible regardless of scroll.
        val hideFabForNarrowOrKeyboard =
            !isShortWindow() && !searchOpen && state.query.isEmpty() && !WindowInsets.isImeVisible
        // The FAB is shown only if the layout conditions allow it and it would not cover the last
        // row.
        val fabVisible = hideFabForNarrowOrKeyboard && !fabCovered
        AnimatedVisibility(
            visible = fabVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = scaleIn(tween(150), initialScale = 0f) + fadeIn(tween(150)),
            exit = scaleOut(tween(150), targetScale = 0f) + fadeOut(tween(150)),
        ) {
            fabContent(
                onNewChat = onNewChat,
                tab = ctx,
            )
        }
    }

    // Drawn outside the Box, so the sheet overlays the whole screen including the FAB. Cancel
    // clears the selection. Confirm lets confirmDelete choose the next selection value.
    selectedChat?.let { chat ->
        FalconConfirmSheet(
            actions = listOf(ConfirmAction(
                label = stringResource(R.string.chat_swipe_delete),
                destructive = true,
                onClick = { confirmDelete(vm, chat) { next -> selectedChat = next } },
            )),
            onCancel = { selectedChat = null },
            title = stringResource(R.string.chat_delete_title),
            message = stringResource(R.string.chat_delete_message),
        )
    }
}
