package org.lorvavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.Factory
import org.lorvavex.app.ui.bots.manage.BotSettingsScreen
import org.lorvavex.app.ui.bots.manage.CreateBotScreen
import org.lorvavex.app.ui.bots.manage.MyBotsScreen
import org.lorvavex.app.ui.chats.ArchiveScreen
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.common.localTabContext
import org.lorvavex.app.ui.common.tabScreens
import org.lorvavex.app.ui.common.TabScreens
import org.lorvavex.app.ui.contacts.InviteContactsScreen
import org.lorvavex.app.ui.contacts.RegisteredContactsScreen
import org.lorvavex.app.ui.miniapp.MiniAppPermissionsScreen
import org.lorvavex.app.ui.miniapp.MiniAppsListScreen
import org.lorvavex.app.ui.settings.AppIconScreen
import org.lorvavex.app.ui.settings.AppearanceScreen
import org.lorvavex.app.ui.settings.BlockedScreen
import org.lorvavex.app.ui.settings.BubbleCornersScreen
import org.lorvavex.app.ui.settings.CallConnectionScreen
import org.lorvavex.app.ui.settings.CallQualityScreen
import org.lorvavex.app.ui.settings.ChangeUsernameScreen
import org.lorvavex.app.ui.settings.DataSettingsScreen
import org.lorvavex.app.ui.settings.DevicesScreen
import org.lorvavex.app.ui.settings.EditProfileScreen
import org.lorvavex.app.ui.settings.EnergySettingsScreen
import org.lorvavex.app.ui.settings.LanguagePickerScreen
import org.lorvavex.app.ui.settings.NightModeScreen
import org.lorvavex.app.ui.settings.NotificationKindScreen
import org.lorvavex.app.ui.settings.NotificationSettingsScreen
import org.lorvavex.app.ui.settings.NotificationSoundScreen
import org.lorvavex.app.ui.settings.PhoneScreen
import org.lorvavex.app.ui.settings.PrivacyItemScreen
import org.lorvavex.app.ui.settings.PrivacyScreen
import org.lorvavex.app.ui.settings.AwayDeletionScreen
import org.lorvavex.app.ui.settings.ProfileStoriesScreen
import org.lorvavex.app.ui.settings.StickersSettingsScreen
import org.lorvavex.app.ui.settings.StorageScreen

/**
 * Builds the table of routes that can be pushed onto a tab's own stack. It is built once per
 * container and controller pair, so edits to this table take effect only when one of those two
 * changes.
 */
@Composable
private fun rememberTabScreens(
    container: AppContainer,
    controller: NavHostController,
    onAccountSwitched: () -> Unit,
): TabScreens = rememberUpdatedState(onAccountSwitched).let { accountSwitched ->
    remember(container, controller) {
        tabScreens {
            screen("archive") { _, onBack ->
                // Shares the chat list view model of the "main" back stack entry.
                val vm: ChatListViewModel =
                    viewModel(controller.getBackStackEntry("main"), factory = Factory(container))
                // Opening a chat goes through the outer controller instead of this tab's stack.
                ArchiveScreen(vm, openChat = remember(controller) { { id -> tap(controller, Routes.chat(id)) } }, onBack = onBack)
            }
            screen("contacts/registered") { _, onBack ->
                val tab = localTabContext.current
                RegisteredContactsScreen(container, onBack, onOpenPhone = remember(tab) { { tab.push("phone") } })
            }
            screen("contacts/invite") { _, onBack -> InviteContactsScreen(container, onBack) }
            screen("devices") { _, onBack -> DevicesScreen(container, onBack) }
            screen("privacy") { _, onBack -> PrivacyScreen(container, onBack) }
            // The "{key}" segment of the pushed route is read back by name. Pushing "privacy/x"
            // gives "x" here.
            screen("privacy/{key}") { it, onBack -> PrivacyItemScreen(container, it["key"], onBack) }
            screen("mini-apps") { _, onBack ->
                val tab = localTabContext.current
                MiniAppPermissionsScreen(container, onBack, onOpenList = remember(tab) { { tab.push("mini-apps/list") } })
            }
            screen("mini-apps/list") { _, onBack -> MiniAppsListScreen(container, onBack) }
            screen("away-deletion") { _, onBack -> AwayDeletionScreen(container, onBack) }
            screen("storage") { _, onBack -> StorageScreen(container, onBack) }
            screen("profile-stories") { _, onBack -> ProfileStoriesScreen(container, onBack) }
            screen("phone") { _, onBack -> PhoneScreen(container, onBack) }
            screen("blocked") { _, onBack -> BlockedScreen(container, onBack) }
            screen("language") { _, onBack -> LanguagePickerScreen(container, onBack) }
            screen("appearance") { _, onBack ->
                val tab = localTabContext.current
                AppearanceScreen(
                    container, onBack,
                    onOpenNightMode = remember(tab) { { tab.push("night-mode") } },
                    onOpenBubbleStyle = remember(tab) { { tab.push("bubble-corners") } },
                    onOpenAppIcon = remember(tab) { { tab.push("app-icon") } },
                )
            }
            screen("edit-profile") { _, onBack ->
                val tab = localTabContext.current
                EditProfileScreen(container, onBack, onOpenUsername = remember(tab) { { tab.push("change-username") } })
            }
            screen("change-username") { _, onBack -> ChangeUsernameScreen(container, onBack) }
            screen("notifications") { _, onBack -> NotificationSettingsScreen(container, onBack) }
            screen("notifications/{kind}") { it, onBack -> NotificationKindScreen(container, it["kind"], onBack) }
            // Same "{kind}" argument as the route above; the trailing "/sound" segment tells the
            // two routes apart.
            screen("notifications/{kind}/sound") { it, onBack -> NotificationSoundScreen(container, it["kind"], onBack) }
            screen("data-settings") { _, onBack -> DataSettingsScreen(container, onBack) }
            screen("stickers-settings") { _, onBack -> StickersSettingsScreen(container, onBack) }
            screen("call-quality") { _, onBack -> CallQualityScreen(container, onBack) }
            screen("call-connection") { _, onBack -> CallConnectionScreen(container, onBack) }
            screen("energy") { _, onBack -> EnergySettingsScreen(onBack) }
            // The State itself is passed rather than its value, so the accounts screen reads
            // whichever callback is current when it runs.
            screen("accounts") { tabArgs, onBack -> accountsScreen(container, accountSwitched, tabArgs, onBack) }
            screen("night-mode") { _, onBack -> NightModeScreen(container, onBack) }
            screen("bubble-corners") { _, onBack -> BubbleCornersScreen(container, onBack) }
            screen("app-icon") { _, onBack -> AppIconScreen(onBack) }
            screen("my-bots") { _, onBack ->
                val tab = localTabContext.current
                MyBotsScreen(
                    container, onBack,
                    onCreate = remember(tab) { { tab.push("my-bots/new") } },
                    openBot = remember(tab) { { id -> tab.push(Routes.myBot(id)) } },
                )
            }
            screen("my-bots/new") { _, onBack ->
                val tab = localTabContext.current
                // Leaves the creation screen before opening the new bot.
                CreateBotScreen(container, onBack, onCreated = remember(tab, onBack) {
                    { id -> onBack(); tab.push(Routes.myBot(id)) }
                })
            }
            screen("my-bot/{botId}") { params, onBack ->
                val tab = localTabContext.current
                // A chat opened from bot settings goes through the tab context's openChat, not a
                // pushed route.
                BotSettingsScreen(container, params["botId"], onBack, onOpenChat = remember(tab) { { id -> tab.openChat(id) } })
            }
        }
    }
}
