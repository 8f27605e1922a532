package org.lorvavex.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.MainTabs
import org.lorvavex.app.ui.chats.NewChatScreen
import org.lorvavex.app.ui.common.TabScreens
import org.lorvavex.app.ui.friends.FriendsScreen

// Content of the main tabs destination. Most callbacks open their route through tap();
// each one is remembered against the object it captures.
@Composable
private fun mainTabsContent(
    container: AppContainer,
    controller: NavHostController,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    searchQuery: kotlinx.coroutines.flow.MutableStateFlow<String>
)  {
    // The tab screens get the same container, controller and onBack as this destination.
    val tabScreens: TabScreens = rememberTabScreens(container, controller, onBack)
    // Each lambda is remembered against the object it captures, so MainTabs gets the same instance
    // on every recomposition until that object changes. onSignOut is keyed on container because it
    // calls container.signOut() and does not navigate. onQueryChange writes straight into
    // searchQuery, while onSearch is passed through as given.
    MainTabs(
        container = container,
        onChatClick = androidx.compose.runtime.remember(controller) {
            { id: String -> tap(controller, Routes.chat(id)) }
        },
        onProfileClick = androidx.compose.runtime.remember(controller) {
            { id: String -> tap(controller, Routes.profile(id)) }
        },
        onNewChat = androidx.compose.runtime.remember(controller) { { tap(controller, "new-chat") } },
        onSearch = onSearch,
        onNewStory = androidx.compose.runtime.remember(controller) { { tap(controller, "story-new") } },
        onFriends = androidx.compose.runtime.remember(controller) { { tap(controller, "friends") } },
        onBirthdays = androidx.compose.runtime.remember(controller) { { tap(controller, "birthdays") } },
        onEditProfile = androidx.compose.runtime.remember(controller) { { tap(controller, "edit-profile") } },
        onPhone = androidx.compose.runtime.remember(controller) { { tap(controller, "phone") } },
        onTwoFactor = androidx.compose.runtime.remember(controller) { { tap(controller, "two-factor") } },
        onChangePassword = androidx.compose.runtime.remember(controller) { { tap(controller, "change-password") } },
        onBirthday = androidx.compose.runtime.remember(controller) { { tap(controller, "birthday") } },
        onAppearance = androidx.compose.runtime.remember(controller) { { tap(controller, "appearance") } },
        onLanguage = androidx.compose.runtime.remember(controller) { { tap(controller, "language") } },
        onChatBackground = androidx.compose.runtime.remember(controller) { { tap(controller, "chat-background") } },
        onFolders = androidx.compose.runtime.remember(controller) { { tap(controller, "folders") } },
        onServer = androidx.compose.runtime.remember(controller) { { tap(controller, "server") } },
        onBlocked = androidx.compose.runtime.remember(controller) { { tap(controller, "blocked") } },
        onSignOut = androidx.compose.runtime.remember(container) { { container.signOut() } },
        onDeleteAccount = androidx.compose.runtime.remember(controller) { { tap(controller, "delete-account") } },
        onQueryChange = androidx.compose.runtime.remember(searchQuery) { { v: String -> searchQuery.value = v } },
        onOpenChat = androidx.compose.runtime.remember(controller) {
            { route: String -> tap(controller, route) }
        },
        screens = tabScreens
    )
}

@Composable
private fun newChatContent(
    container: AppContainer, controller: NavHostController
) {
    // Picking a chat pops this screen before opening the chat, so back from the chat skips the
    // new-chat screen. The group, channel and book routes push on top without popping, so back
    // returns here. These callbacks use the controller directly rather than tap().
    NewChatScreen(
        container = container,
        onBack = androidx.compose.runtime.remember(controller) { { controller.popBackStack() } },
        onChatSelected = androidx.compose.runtime.remember(controller) { { id: String -> controller.popBackStack(); controller.navigate(Routes.chat(id)) } },
        onNewGroup = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/group") } },
        onNewChannel = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/channel") } },
        onNewBook = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/book") } }
    )
}

@Composable
private fun friendsContent(
    container: AppContainer, controller: NavHostController
) {
    // Opening a profile pushes it on top of the friends screen without popping, so back from the
    // profile returns to this list.
    FriendsScreen(
        container = container,
        onBack = androidx.compose.runtime.remember(controller) { { controller.popBackStack() } },
        onOpenProfile = androidx.compose.runtime.remember(controller) { { userId: String -> controller.navigate(Routes.profile(userId)) } })
}
