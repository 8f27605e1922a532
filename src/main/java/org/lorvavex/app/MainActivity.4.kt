package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.ui.chat.MessageSearchScreen
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.settings.BirthdayScreen
import org.lorvavex.app.ui.settings.BlockedScreen
import org.lorvavex.app.ui.settings.ChangePasswordScreen
import org.lorvavex.app.ui.settings.DeleteAccountScreen
import org.lorvavex.app.ui.settings.EditProfileScreen
import org.lorvavex.app.ui.settings.FoldersScreen
import org.lorvavex.app.ui.settings.PhoneScreen
import org.lorvavex.app.ui.settings.ServerScreen
import org.lorvavex.app.ui.settings.TwoFactorScreen
import org.lorvavex.app.ui.stories.camera.StoryCreateFlow

// ── Route contents for the settings, story and search destinations ──

@Composable
private fun AnimatedContentScope.EditProfileRoute(container: AppContainer, controller: NavHostController) {
    // The username screen is pushed on top, so Back from it returns here.
    EditProfileScreen(
        container,
        { controller.popBackStack() },
        { controller.navigate("change-username") },
    )
}

@Composable
private fun AnimatedContentScope.PhoneRoute(container: AppContainer, controller: NavHostController) {
    PhoneScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.TwoFactorRoute(container: AppContainer, controller: NavHostController) {
    TwoFactorScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.ChangePasswordRoute(container: AppContainer, controller: NavHostController) {
    ChangePasswordScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.DeleteAccountRoute(container: AppContainer, controller: NavHostController) {
    // Both callbacks only pop this one screen, so finishing the delete flow returns to the same
    // place as going back.
    DeleteAccountScreen(
        container,
        { controller.popBackStack() },
        { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.BirthdayRoute(container: AppContainer, controller: NavHostController) {
    BirthdayScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.FoldersRoute(container: AppContainer, controller: NavHostController) {
    FoldersScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.ServerRoute(container: AppContainer, controller: NavHostController) {
    ServerScreen(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.BlockedRoute(container: AppContainer, controller: NavHostController) {
    BlockedScreen(container, { controller.popBackStack() })
}

/// Reads the chat held by a remembered chat state.
private fun currentChat(state: MutableState<Chat>): Chat = state.value

/// Opens the bot list; navigation failures are swallowed.
private fun AnimatedContentScope.openMyBots(controller: NavHostController) {
    // navigate throws for a route missing from the graph; runCatching turns that into a tap that
    // does nothing.
    runCatching {
        controller.navigate("nest/my-bots")
    }
}

@Composable
private fun AnimatedContentScope.StoryCreateRoute(container: AppContainer, controller: NavHostController) {
    StoryCreateFlow(container, { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.MessageSearchRoute(container: AppContainer, controller: NavHostController) {
    MessageSearchScreen(
        container,
        { controller.popBackStack() },
        { id: String ->
            // Replace the search screen with the chosen chat.
            controller.popBackStack()
            // Popping first keeps the search screen out of the back stack, so Back from the chat
            // skips it.
            controller.navigate(Routes.chat(id))
        },
    )
}

/// Opens a chat from global search and drops the search screen from the back stack.
private fun AnimatedContentScope.openChatFromGlobalSearch(
    model: ChatListViewModel,
    controller: NavHostController,
    id: String,
) {
    // The open chat is recorded before navigating, so it stays set even when navigate throws and
    // the failure is swallowed below.
    model.setOpenChat(id)
    runCatching {
        // Inclusive popUpTo also removes the global-search entry, so Back from the chat returns to
        // the screen that opened search.
        controller.navigate(Routes.chat(id)) {
            popUpTo("global-search") {
                inclusive = true
            }
        }
    }
}

/// Opens a channel preview from global search; navigation failures are swallowed.
private fun AnimatedContentScope.openChannelPreview(controller: NavHostController, id: String) {
    // A failed navigation leaves the current screen in place.
    runCatching {
        controller.navigate(Routes.channelPreview(id))
    }
}
