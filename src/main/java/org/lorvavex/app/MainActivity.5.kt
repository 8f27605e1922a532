package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.bots.groups.AddBotToChatScreen
import org.lorvavex.app.ui.bots.groups.BotRightsScreen
import org.lorvavex.app.ui.chat.ForwardScreen
import org.lorvavex.app.ui.chat.SharedMediaScreen
import org.lorvavex.app.ui.chats.ChannelStatsScreen
import org.lorvavex.app.ui.profile.ContactCardScreen
import org.lorvavex.app.ui.settings.BirthdaysScreen

// Navigation callbacks and destination builders for the profile, chat, bot and
// settings screens.
private fun navigateToProfile(
            scope: AnimatedContentScope,
            controller: NavHostController,
            targetId: String,
        ) {
            // Seed the local name cache with the target before opening its profile.
            BotsSupport.remember(targetId, "bot")
            // Navigation failures, such as a route missing from the graph, are swallowed, so a
            // failed open leaves the user on the current screen.
            runCatching { controller.navigate(Routes.profile(targetId)) }
        }

        fun navigateToMyBots(
            scope: AnimatedContentScope,
            controller: NavHostController,
        ) {
            // Failures are swallowed here too, so a failed open leaves the current screen in
            // place.
            runCatching { controller.navigate("nest/my-bots") }
        }

@Composable
        fun forwardScreen(
            messageProvider: () -> Message?,
            controller: NavHostController,
            container: AppContainer,
            onClearMessage: (String?) -> Unit,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            val message = messageProvider()
            // A null message means nothing can be forwarded, so the screen never composes its
            // content.
            if (message == null) {
                // No message to forward: leave this screen instead of showing it.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    // Returns to "context-list" and keeps it on the stack; if that call throws, a
                    // single pop is used instead.
                    runCatching { controller.popBackStack("context-list", inclusive = false) }
                        .onFailure { runCatching { controller.popBackStack() } }
                }
                return
            }
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            val onForwarded: (String) -> Unit =
                androidx.compose.runtime.remember(onClearMessage, controller) {
                    { toChatId ->
                        onClearMessage(null)
                        // The clear runs first so the provider no longer yields the message. The
                        // forward screen is then popped before the chat opens, so Back from the
                        // chat skips it.
                        controller.popBackStack()
                        controller.navigate(Routes.chat(toChatId))
                    }
                }
            ForwardScreen(
                container = container,
                sourceMessage = message,
                onBack = onBack,
                onForwarded = onForwarded,
            )
        }

@Composable
        fun birthdaysScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            val onOpenProfile: (String) -> Unit =
                androidx.compose.runtime.remember(controller) {
                    { userId -> controller.navigate(Routes.profile(userId)) }
                }
            // The profile callback goes into onOpenChat, so a tap here opens the profile, not a
            // chat.
            BirthdaysScreen(container = container, onBack = onBack, onOpenChat = onOpenProfile)
        }

@Composable
        fun contactCardScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // Missing arguments become empty strings rather than null, and the screen receives
            // those values as they are.
            val userId = backStackEntry.arguments?.getString("userId") ?: ""
            val name = backStackEntry.arguments?.getString("name") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            ContactCardScreen(container = container, userId = userId, name = name, onBack = onBack)
        }

@Composable
        fun channelStatsScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            ChannelStatsScreen(container = container, chatId = chatId, onBack = onBack)
        }

@Composable
        fun addBotToChatScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            val botId = backStackEntry.arguments?.getString("botId") ?: ""
            // admin and param stay nullable and are passed on to the rights route unchanged.
            val admin = backStackEntry.arguments?.getString("admin")
            val param = backStackEntry.arguments?.getString("param")
            val place = backStackEntry.arguments?.getString("place") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            // The key includes botId, admin and param so the callback is rebuilt when any of them
            // changes. Otherwise it would carry stale values into Routes.botRights.
            val onChosenPlace: (String) -> Unit =
                androidx.compose.runtime.remember(controller, botId, admin, param) {
                    { chatId ->
                        controller.navigate(Routes.botRights(chatId, botId, "add", admin, param))
                    }
                }
            val onCreateNew: (String) -> Unit =
                androidx.compose.runtime.remember(controller) {
                    { channelOrGroup ->
                        controller.navigate("new-chat")
                        // The new-chat screen is pushed first, so Back from the channel or group
                        // form returns to it. Any value other than "channel" opens the group form.
                        controller.navigate(if (channelOrGroup == "channel") "new-chat/channel" else "new-chat/group")
                    }
                }
            AddBotToChatScreen(
                container = container,
                botId = botId,
                initialPlace = place,
                onBack = onBack,
                onChosenPlace = onChosenPlace,
                onCreateNew = onCreateNew,
            )
        }

@Composable
        fun botRightsScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // An empty or missing flow takes the else branch below, which is a single pop.
            val flow = backStackEntry.arguments?.getString("flow") ?: ""
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val botId = backStackEntry.arguments?.getString("botId") ?: ""
            val admin = backStackEntry.arguments?.getString("admin")
            val param = backStackEntry.arguments?.getString("param")
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            val onDone: (String, Boolean) -> Unit =
                androidx.compose.runtime.remember(flow, controller) {
                    { id, granted ->
                        if (flow == "add") {
                            // Drop the add-bot flow from the stack, then open the chat if requested.
                            controller.popBackStack("bot-add/{botId}?place={place}&admin={admin}&param={param}", inclusive = true)
                            // Without a grant the chat is not opened, and the user lands on
                            // whatever was below the add-bot flow.
                            if (granted) controller.navigate(Routes.chat(id))
                        } else {
                            // Outside the "add" flow only the rights screen is popped, and id and
                            // granted are ignored.
                            controller.popBackStack()
                        }
                    }
                }
            val onOpenBotProfile: (String) -> Unit =
                androidx.compose.runtime.remember(controller) {
                    { uname ->
                        BotsSupport.remember(uname, "bot")  // seed name before navigate
                        controller.navigate(Routes.profile(uname))
                    }
                }
            BotRightsScreen(
                container = container,
                chatId = chatId,
                botId = botId,
                admin = admin,
                param = param,
                onBack = onBack,
                onDone = onDone,
                onOpenBotProfile = onOpenBotProfile,
            )
        }

@Composable
        fun sharedMediaScreen(
            container: AppContainer,
            controller: NavHostController,
            onOpenMessage: @Composable (String) -> Unit,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            SharedMediaScreen(container = container, chatId = chatId, onBack = onBack, onOpenMessage = onOpenMessage)
        }
