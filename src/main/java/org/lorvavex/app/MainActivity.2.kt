package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.bots.manage.BotSettingsScreen
import org.lorvavex.app.ui.bots.manage.CreateBotScreen
import org.lorvavex.app.ui.bots.manage.MyBotsScreen

@Composable
private fun AnimatedContentScope.botSettingsDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing "botId" argument becomes an empty string, so BotSettingsScreen always gets a
    // non-null id.
    val botId = entry.arguments?.getString("botId") ?: ""
    BotSettingsScreen(
        container              = container,
        botId                  = botId,
        onBack                 = { controller.popBackStack() },
        onNavigateToChat       = { id -> navigateToChat(scope, controller, id) },
        modifier               = Modifier.systemBarsPadding(),
    )
}

private fun AnimatedContentScope.navigateToChat(
    scope: AnimatedContentScope,
    controller: NavHostController,
    id: String,
) {
    // Any exception from navigate is swallowed, so a failed navigation leaves the user on this
    // screen instead of crashing.
    runCatching {
        controller.navigate(Routes.chat(id)) {
            // popUpTo without inclusive clears every entry above "main" but keeps "main", so Back
            // from the chat returns there rather than to these settings.
            popUpTo("main")
        }
    }
}

// ── My Bots destination ──────────────────────────────────────────────────────

@Composable
private fun AnimatedContentScope.myBotsDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    MyBotsScreen(
        container      = container,
        onBack         = { controller.popBackStack() },
        onCreateBot    = { navigateToNewBot(scope, controller) },
        onOpenBot      = { id -> navigateToBotManage(scope, controller, id) },
        modifier       = Modifier.systemBarsPadding(),
    )
}

private fun AnimatedContentScope.navigateToNewBot(scope: AnimatedContentScope, controller: NavHostController) {
    runCatching { controller.navigate("nest/my-bots/new") }
}

private fun AnimatedContentScope.navigateToBotManage(
    scope: AnimatedContentScope,
    controller: NavHostController,
    id: String,
) {
    runCatching { controller.navigate(Routes.botManage(id)) }
}

// ── Create Bot destination ───────────────────────────────────────────────────

@Composable
private fun AnimatedContentScope.createBotDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // On creation the create entry is popped before the manage route is pushed, so if that
    // navigate fails the user lands on the screen below create.
    CreateBotScreen(
        container    = container,
        onBack       = { controller.popBackStack() },
        onBotCreated = { id ->
            // Replace create screen with manage screen when bot is created
            controller.popBackStack()
            runCatching { controller.navigate(Routes.botManage(id)) }
        },
        modifier     = Modifier.systemBarsPadding(),
    )
}
