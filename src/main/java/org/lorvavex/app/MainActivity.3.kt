package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.ui.bots.BotProfileScreen
import org.lorvavex.app.ui.profile.UserProfileScreen
import org.lorvavex.app.ui.settings.AppearanceScreen
import org.lorvavex.app.ui.settings.ChatBackgroundScreen
import org.lorvavex.app.ui.settings.LanguagePickerScreen

// Composable destinations for the user and bot profile screens, the appearance
// and picker screens, and the small helpers they use.

@Composable
private fun userOrBotScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing argument gives an empty id rather than null.
    val userId = entry.arguments?.getString("userId").orEmpty()

    val botsEnabled = BotsSupport.enabled.collectAsState()
    // Keyed on userId so that opening another profile resets both flags instead of carrying them
    // over.
    var isBot by remember(userId) { mutableStateOf(BotsSupport.kindOf(userId) == "bot") }
    var botPromptShown by remember(userId) { mutableStateOf(false) }

    // The user profile shows when bots are off, the id is not a bot, or the bot view was
    // dismissed. Once botPromptShown is set, this entry stays on the user profile.
    if (!botsEnabled.value || !isBot || botPromptShown) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Pops the profile so that back from the chat skips it.
        val onMessage: (String) -> Unit = { target ->
            navController.popBackStack()
            navController.navigate(Routes.chat(target))
        }
        val onMediaClick: (String, String) -> Unit = { chatId, sharedMemberKey ->
            navController.navigate(Routes.card(chatId, sharedMemberKey))
        }
        // Ignored after a dismissal. Marking also stores the kind in BotsSupport, so later visits
        // open as a bot.
        val onMarkBot: () -> Unit = {
            if (!botPromptShown) {
                BotsSupport.remember(userId, "bot")
                isBot = true
            }
        }
        // navigate throws if the route is not in the graph, so the tap is then ignored rather than
        // crashing.
        val onMyBots: () -> Unit = {
            runCatching { navController.navigate("nest/my-bots") }
        }
        UserProfileScreen(
            container = container,
            userId = userId,
            onBack = onBack,
            onMessage = onMessage,
            onMediaClick = onMediaClick,
            onMarkBot = onMarkBot,
            onMyBots = onMyBots,
        )
    } else {
        val onBack: () -> Unit = { navController.popBackStack() }
        val onMessage: (String) -> Unit = { target ->
            navController.popBackStack()
            navController.navigate(Routes.chat(target))
        }
        // Changes only the local flags of this entry. The kind stored in BotsSupport is left as it
        // was.
        val onUnmarkBot: () -> Unit = {
            botPromptShown = true
            isBot = false
        }
        // Pops the profile first. If the entry underneath is already this chat, it is reused
        // rather than stacked twice. Chat search always opens on top of it.
        val onBotChat: (String) -> Unit = { target ->
            navController.popBackStack()
            val existing = navController.currentBackStackEntry
            val alreadyOpen = existing?.destination?.route == "chat/{chatId}" &&
                existing.arguments?.getString("chatId") == target
            if (!alreadyOpen) navController.navigate(Routes.chat(target))
            navController.navigate(Routes.chatSearch(target))
        }
        val onAddToGroup: (String) -> Unit = { boid ->
            navController.navigate(Routes.botManage(boid))
        }
        val onAddToChannel: (String, String) -> Unit = { boid, type ->
            navController.navigate(Routes.botAdd(boid, type))
        }
        val onMyBots: () -> Unit = {
            runCatching { navController.navigate("nest/my-bots") }
        }
        BotProfileScreen(
            container = container,
            userId = userId,
            onBack = onBack,
            onMessage = onMessage,
            onUnmarkBot = onUnmarkBot,
            onBotChat = onBotChat,
            onAddToGroup = onAddToGroup,
            onAddToChannel = onAddToChannel,
            onMyBots = onMyBots,
        )
    }
}

@Composable
private fun appearanceScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    val onNightMode: () -> Unit = { navController.navigate("night-mode") }
    val onBubbleCorners: () -> Unit = { navController.navigate("bubble-corners") }
    val onAppIcon: () -> Unit = { navController.navigate("app-icon") }
    AppearanceScreen(
        container = container,
        onBack = onBack,
        onNightMode = onNightMode,
        onBubbleCorners = onBubbleCorners,
        onAppIcon = onAppIcon,
    )
}

@Composable
private fun languagePickerScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    LanguagePickerScreen(
        container = container,
        onBack = onBack,
    )
}

@Composable
private fun chatBackgroundScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    ChatBackgroundScreen(
        container = container,
        onBack = onBack,
    )
}
