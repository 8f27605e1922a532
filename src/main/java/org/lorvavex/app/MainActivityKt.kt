package org.lorvavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.MutableStateFlow
import org.lorvavex.app.data.BotAddLink
import org.lorvavex.app.data.BotRight
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.ui.common.LaunchView

// Builds the comma-separated admin rights argument for a bot add link, or null if no admin is wanted.
private fun linkAdminArg(link: BotAddLink): String? {
    if (!link.wantsAdmin) return null
    // Keys follow BotRight declaration order, not the order of link.rights, with manage_chat
    // always last.
    val keys = BotRight.entries.filter { link.rights.contains(it.api) }.map { it.link } +
        if (link.manage) listOf("manage_chat") else emptyList()
    // An admin request with no rights gives an empty string, not null.
    return keys.joinToString(",")
}

// Find the chat screen already sitting in the back-stack for this chat.
private fun chatEntryFor(navController: NavHostController, chatId: String): NavBackStackEntry? {
    // getBackStackEntry throws when no entry has this route, so runCatching turns that into null.
    val entry = runCatching { navController.getBackStackEntry("chat/{chatId}") }.getOrNull()
    return entry?.takeIf { it.arguments?.getString("chatId") == chatId }
}

// Go back to an already-open chat instead of stacking a duplicate on top of it;
// only open a fresh one if it isn't in the stack.
private fun backToChat(navController: NavHostController, chatId: String) {
    if (chatEntryFor(navController, chatId) != null) {
        // Non-inclusive pop keeps the matching chat entry and drops only the screens above it.
        navController.popBackStack("chat/{chatId}", false)
    } else {
        navController.navigate(Routes.chat(chatId))
    }
}

// Shows the launch screen until the app is ready, then the app.
@Composable
fun Root(activity: MainActivity, falcon: FalconApp, pendingInvite: MutableStateFlow<String?>, pendingChat: MutableStateFlow<String?>, pendingTheme: MutableStateFlow<CustomTheme?>, pendingPost: MutableStateFlow<String?>) {
    // Starts from isCompleted so an already-ready app skips the launch screen.
    var ready by remember { mutableStateOf(falcon.ready.isCompleted) }
    if (!ready) {
        LaunchedEffect(Unit) { falcon.ready.await(); ready = true }
        LaunchView()
    } else {
        Content(activity, falcon, pendingInvite, pendingChat, pendingTheme, pendingPost)
    }
}
