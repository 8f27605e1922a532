package org.lorvavex.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.calls.NewCallContent
import org.lorvavex.app.ui.contacts.InviteContactsScreen
import org.lorvavex.app.ui.contacts.RegisteredContactsScreen
import org.lorvavex.app.ui.newchat.GroupKind
import org.lorvavex.app.ui.newchat.NewGroupScreen
import org.lorvavex.app.ui.newchat.PhoneBookScreen
import org.lorvavex.app.ui.settings.AccountsScreen
import org.lorvavex.app.ui.settings.DevicesScreen
import org.lorvavex.app.ui.settings.PrivacyItemScreen
import org.lorvavex.app.ui.settings.PrivacyScreen

/**
 * Every screen's back callback pops a single entry.
 */
@Composable
private fun Screens(
    container: AppContainer,
    controller: NavHostController,
    onAddAccount: () -> Unit
) {
    NavHost(
        navController = controller,
        startDestination = "get_started"
    ) {
        composable("new-call") {
            NewCallContent(
                container,
                emptyList(),
                { null },
                { },
                { peer ->
                    controller.popBackStack()
                    // The picker is popped before the call starts, so leaving the call does not
                    // return to it.
                    container.calls.call(peer)
                },
                { controller.popBackStack() }
            )
        }
        composable("contacts") {
            RegisteredContactsScreen(
                container,
                { controller.popBackStack() },
                { controller.navigate("phone") }
            )
        }
        composable("invite") {
            InviteContactsScreen(
                container,
                { controller.popBackStack() }
            )
        }
        composable("groups/new/group") {
            NewGroupScreen(
                container,
                GroupKind.Group,
                { controller.popBackStack() },
                { id ->
                    // Leave the whole new-chat flow before opening the created chat.
                    controller.popBackStack("new-chat", inclusive = true)
                    // Pushing the chat after the pop puts it directly above whatever was below
                    // "new-chat". Navigating first and then popping with inclusive = true would
                    // remove the new chat as well.
                    controller.navigate(Routes.chat(id))
                }
            )
        }
        composable("groups/new/channel") {
            NewGroupScreen(
                container,
                GroupKind.Channel,
                { controller.popBackStack() },
                { id ->
                    controller.popBackStack("new-chat", inclusive = true)
                    // Same order as for groups: pop the new-chat flow first, then push the chat,
                    // so back from the channel skips the creation screens.
                    controller.navigate(Routes.chat(id))
                }
            )
        }
        composable("phonebook") {
            PhoneBookScreen(
                container,
                { controller.popBackStack() },
                { id ->
                    controller.popBackStack("new-chat", inclusive = true)
                    // Opening a chat from the phone book also closes the whole new-chat flow, not
                    // just this screen.
                    controller.navigate(Routes.chat(id))
                },
                { controller.navigate("phone") }
            )
        }
        composable("devices") {
            DevicesScreen(
                container,
                { controller.popBackStack() }
            )
        }
        composable("accounts") {
            AccountsScreen(
                container,
                { controller.popBackStack() },
                onAddAccount
            )
        }
        composable("privacy") {
            PrivacyScreen(
                container,
                { controller.popBackStack() }
            )
        }
        // A missing "key" argument becomes an empty string, so PrivacyItemScreen always gets a
        // non-null key.
        composable("privacy/{key}") { entry ->
            PrivacyItemScreen(
                container,
                entry.arguments?.getString("key") ?: "",
                { controller.popBackStack() }
            )
        }
    }
}
