/*
 * Hosts four bottom tabs (Contacts, Calls, Chats, Settings), each with its own back stack keyed by
 * the tab name, plus one chat list view model shared by Chats and Calls. The selected tab sits in
 * saveable state. Its stack and its saved UI state are both looked up by that same name. A
 * TabContext is rebuilt on each recomposition and provided through LocalTabContext, so nested
 * screens can push a route onto the current tab's stack when tabScreens handles it, or hand it to
 * onNavigate otherwise. Back presses and taps on the already selected tab first unwind the stack,
 * then clear a folder, then return to Chats.
 */
package org.lorvavex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.calls.CallsScreen
import org.lorvavex.app.ui.chats.ChatListScreen
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.chats.ChatsRoutes
import org.lorvavex.app.ui.common.FalconTabBar
import org.lorvavex.app.ui.common.TabBarSearchButton
import org.lorvavex.app.ui.common.TabContext
import org.lorvavex.app.ui.common.TabItem
import org.lorvavex.app.ui.common.TabScreens
import org.lorvavex.app.ui.common.TabStackHost
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.rememberTabStack
import org.lorvavex.app.ui.common.tabBarInset
import org.lorvavex.app.ui.contacts.ContactsTab
import org.lorvavex.app.ui.settings.SettingsScreen
import org.lorvavex.app.ui.stories.viewers.StoriesConfigStore

/**
 * Контейнер нижних вкладок.
 *
 * Выбранная вкладка переживает пересоздание экрана, состояние каждой вкладки
 * сохраняется отдельно по её имени. Тап по иконке активной вкладки
 * возвращает её на корневой экран.
 *
 * Во вкладках работают push-экраны: если [tabScreens] обрабатывает маршрут,
 * экран кладётся в стек текущей вкладки, иначе маршрут уходит в [onNavigate].
 *
 * [TabContext] отдаёт переходы и нижний отступ всему поддереву вкладок.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainTabs(
    app: AppContainer,
    onOpenChat: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    onFriends: () -> Unit,
    onBirthdays: () -> Unit,
    onEditProfile: () -> Unit,
    onPhone: () -> Unit,
    onTwoFactor: () -> Unit,
    onChangePassword: () -> Unit,
    onBirthday: () -> Unit,
    onAppearance: () -> Unit,
    onLanguage: () -> Unit,
    onChatBackground: () -> Unit,
    onFolders: () -> Unit,
    onServer: () -> Unit,
    onBlocked: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onInvite: (String) -> Unit,
    /** Навигация для маршрутов, которые не обрабатывает [tabScreens]. */
    onNavigate: (String) -> Unit = {},
    /** Открыть свой профиль; по умолчанию — переключение на вкладку «Настройки». */
    onOpenMyProfile: (() -> Unit)? = null,
    tabScreens: TabScreens = TabScreens.None,
) {
    // rememberSaveable restores the selected enum after the activity is recreated, and a fresh
    // start always opens Chats.
    var current by rememberSaveable { mutableStateOf(Tab.Chats) }
    // Счётчик повторных тапов по активной вкладке, уже стоящей на корневом экране.
    var chatSelectionPack by remember { mutableIntStateOf(0) }

    // The palette is read once here and only used to pick the tab background below.
    val colors = Falcon.colors
    // One holder serves all tabs; keying it by tab name keeps each tab's scroll and input state
    // while another tab is shown.
    val holder = rememberSaveableStateHolder()

    // У каждой вкладки свой стек экранов, ключ — имя вкладки.
    val stacksByTab = Tab.entries.associateWith { tab -> rememberTabStack(tab.name) }
    // getValue cannot miss here because associateWith built an entry for every Tab value;
    // backStack follows current on each recomposition.
    val backStack = stacksByTab.getValue(current)

    /** Общая VM списка чатов для вкладок «Чаты» и «Звонки». */
    val chatListViewModel: ChatListViewModel =
        viewModel(factory = Factory(app))
    // Collected state feeds the folder back handler, which needs chatListState.folder.
    val chatListState by chatListViewModel.state.collectAsState()

    // Загружаем конфиг сторис один раз при входе в композицию.
    LaunchedEffect(Unit) { StoriesConfigStore.load(app) }

    /** Перейти на чат в контексте вкладок. */
    fun openChatInTabs(chatId: String) {
        // The tab is switched before anything else, so the chat list is the visible tab when the
        // chat opens.
        current = Tab.Chats
        // The view model is told which chat is open before the outer navigation callback runs.
        chatListViewModel.setOpenChat(chatId)
        // The actual chat screen is opened by the caller, not pushed onto the tab stack.
        onOpenChat(chatId)
    }

    // На корне любой вкладки, кроме «Чатов», назад возвращает на «Чаты».
    BackHandler(enabled = current != Tab.Chats && backStack.top == null) { current = Tab.Chats }
    // Внутри папки назад возвращает к «Все чаты», а не свёртывает всё приложение.
    BackHandler(enabled = current == Tab.Chats &&
        backStack.top == null && chatListState.folder != null) {
        // Passing null clears the folder filter. The two handlers' enabled conditions exclude each
        // other (current is or is not Chats), so at most one of them is active at a time.
        chatListViewModel.selectFolder(null)
    }

    // Нижний отступ контента: высота таббара + навигационная панель.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Example: if tabBarInset() gives 56.dp and the navigation bar is 24.dp tall, tab content is
    // padded by 80.dp at the bottom.
    val contentInset = tabBarInset() + navBarBottom

    // Plain aliases of the parameters, passed into TabContext and the search button.
    val openProfile = onOpenProfile
    val navigate = onNavigate
    // Without a caller-supplied action, opening my profile only switches to the Settings tab and
    // pushes nothing.
    val openMyProfile = onOpenMyProfile ?: { current = Tab.Settings }
    val handleRoute: (String) -> Unit = { route ->
        if (tabScreens.handles(route)) backStack.push(route) else navigate(route)
    }
    // Both lambdas close over backStack from this composition, so after a tab switch they act on
    // the new tab's stack.
    val popBack: () -> Unit = { backStack.pop() }
    // scrollToTop carries the reselect counter's value; screens see a new number each time the
    // active root tab is tapped again.
    val tabContext = TabContext(
        bottomInset = contentInset,
        scrollToTop = chatSelectionPack,
        openChat = ::openChatInTabs,
        openProfile = openProfile,
        openMyProfile = openMyProfile,
        navigate = navigate,
        push = handleRoute,
        pop = popBack,
    )

    // Everything inside, including pushed screens and tab roots, reads this context through
    // LocalTabContext.
    CompositionLocalProvider(LocalTabContext provides tabContext) {
        // The when has no else branch, so a new Tab entry will not compile until it gets a
        // background here.
        Box(modifier = Modifier.fillMaxSize().background(when (current) {
            // Contacts uses the chat bar colour rather than the chats background.
            Tab.Contacts -> colors.chatBarBackground
            Tab.Settings -> colors.surface
            // Calls and Chats share one background, matching their shared view model.
            Tab.Calls, Tab.Chats -> colors.chatsBackground
        })) {
            // Same key as the stack map, so saved state and stack for a tab always pair up.
            holder.SaveableStateProvider(current.name) {
                // The host gets the current tab's stack and the route registry; the trailing
                // lambda supplies the tab's own screen.
                TabStackHost(
                    stack = backStack,
                    screens = tabScreens,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // context is passed explicitly as well, because TabContent reads openChat and
                    // navigate from it directly.
                    TabContent(
                        tab = current,
                        app = app,
                        chatListViewModel = chatListViewModel,
                        modifier = Modifier,
                        context = tabContext,
                        onNewChat = onNewChat,
                        onOpenStory = onOpenStory,
                        onCreateStory = onCreateStory,
                        onFriends = onFriends,
                        onBirthdays = onBirthdays,
                        onEditProfile = onEditProfile,
                        onPhone = onPhone,
                        onTwoFactor = onTwoFactor,
                        onChangePassword = onChangePassword,
                        onBirthday = onBirthday,
                        onAppearance = onAppearance,
                        onLanguage = onLanguage,
                        onChatBackground = onChatBackground,
                        onFolders = onFolders,
                        onServer = onServer,
                        onBlocked = onBlocked,
                        onSignOut = onSignOut,
                        onDeleteAccount = onDeleteAccount,
                        onInvite = onInvite,
                    )
                }
            }

            // Таббар скрывается, пока открыта клавиатура.
            AnimatedVisibility(
                visible = !WindowInsets.isImeVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(tween(120)),
                exit = fadeOut(tween(120)),
            ) {
                // The label is resolved in this composable scope and captured by the trailing
                // slot's click-free label argument.
                val searchLabel = stringResource(R.string.gsearch_open)
                // The selected index is the ordinal, and items are built from Tab.entries in the
                // same order, so onSelect maps the index back with Tab.entries[index].
                FalconTabBar(
                    items = Tab.entries.map { TabItem(stringResource(it.titleRes), it.icon) },
                    selected = current.ordinal,
                    onSelect = { index ->
                        val tab = Tab.entries[index]
                        if (tab != current) {
                            // Switching tabs leaves the previous tab's stack untouched.
                            // Reselecting unwinds the stack, and only when popToRoot returns false
                            // does the counter rise, e.g. from 0 to 1. Search always goes to
                            // navigate and bypasses tabScreens.
                            current = tab
                        } else if (!stacksByTab.getValue(current).popToRoot()) {
                            // вкладка уже на корне — сообщаем о повторном тапе
                            chatSelectionPack++
                        }
                    },
                    trailing = {
                        TabBarSearchButton(
                            label = searchLabel,
                            onClick = { navigate("global-search") },
                        )
                    },
                )
            }
        } // Box
    } // CompositionLocalProvider
}

/**
 * Maps a tab to its root screen and forwards the callbacks each screen accepts.
 */
@Composable
private fun TabContent(
    tab: Tab,
    app: AppContainer,
    chatListViewModel: ChatListViewModel,
    modifier: Modifier,
    context: TabContext,
    onNewChat: () -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    onFriends: () -> Unit,
    onBirthdays: () -> Unit,
    onEditProfile: () -> Unit,
    onPhone: () -> Unit,
    onTwoFactor: () -> Unit,
    onChangePassword: () -> Unit,
    onBirthday: () -> Unit,
    onAppearance: () -> Unit,
    onLanguage: () -> Unit,
    onChatBackground: () -> Unit,
    onFolders: () -> Unit,
    onServer: () -> Unit,
    onBlocked: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onInvite: (String) -> Unit,
) {
    when (tab) {
        // Contacts receives its arguments by position in the order app, modifier, new chat,
        // invite.
        Tab.Contacts -> ContactsTab(app, modifier, onNewChat, onInvite)
        // Calls reads the same view model instance as Chats, so both show one chat list state.
        Tab.Calls -> CallsScreen(
            app,
            model = chatListViewModel,
            modifier = modifier,
        )
        // Opening a chat goes through context.openChat, which is openChatInTabs. A channel preview
        // is sent to context.navigate, so it never lands on the tab stack.
        Tab.Chats -> ChatListScreen(
            vm = chatListViewModel,
            modifier = modifier,
            onOpenChat = context.openChat,
            onNewChat = onNewChat,
            onOpenStory = onOpenStory,
            onCreateStory = onCreateStory,
            onOpenChannelPreview = { channelId ->
                context.navigate(ChatsRoutes.channelPreview(channelId))
            },
        )
        // Settings callbacks go straight to the caller's lambdas, not through TabContext.
        Tab.Settings -> SettingsScreen(
            app = app,
            modifier = modifier,
            onFriends = onFriends,
            onBirthdays = onBirthdays,
            onTwoFactor = onTwoFactor,
            onChangePassword = onChangePassword,
            onFolders = onFolders,
            onServer = onServer,
            onSignOut = onSignOut,
            onDeleteAccount = onDeleteAccount,
            onInvite = onInvite,
        )
    }
}
