package org.lorvavex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.data.canPost
import org.lorvavex.app.data.peer
import org.lorvavex.app.data.title
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.Factory
import org.lorvavex.app.ui.auth.AuthViewModel
import org.lorvavex.app.ui.auth.phone.PhoneAuthRoot
import org.lorvavex.app.ui.chat.ChatScreen
import org.lorvavex.app.ui.chat.ChatSearchScreen
import org.lorvavex.app.ui.chat.ChatViewModel
import org.lorvavex.app.ui.chat.PinnedListSheet
import org.lorvavex.app.ui.chats.AdminLinksScreen
import org.lorvavex.app.ui.chats.ArchiveScreen
import org.lorvavex.app.ui.chats.ChannelAdminsScreen
import org.lorvavex.app.ui.chats.ChannelEditScreen
import org.lorvavex.app.ui.chats.ChannelInfoScreen
import org.lorvavex.app.ui.chats.ChannelPreviewScreen
import org.lorvavex.app.ui.chats.ChannelReactionsScreen
import org.lorvavex.app.ui.chats.ChannelTypeScreen
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.chats.GroupSettingsScreen
import org.lorvavex.app.ui.chats.InviteLinkScreen
import org.lorvavex.app.ui.chats.InviteLinksScreen
import org.lorvavex.app.ui.chats.JoinRequestsScreen
import org.lorvavex.app.ui.chats.rememberChatType
import org.lorvavex.app.ui.newchat.sheetEnter
import org.lorvavex.app.ui.newchat.sheetExit
import org.lorvavex.app.ui.newchat.sheetPushedAside
import org.lorvavex.app.ui.newchat.sheetReturns
import org.lorvavex.app.ui.newchat.stepEnter
import org.lorvavex.app.ui.newchat.stepExit
import org.lorvavex.app.ui.search.GlobalSearchScreen
import org.lorvavex.app.ui.settings.AppIconScreen
import org.lorvavex.app.ui.settings.EnergyScreen

/**
 * Builds the app's NavHost and registers its routes.
 */
@Composable
private fun Screens(
    app: AppContainer,
    nav: NavHostController,
    start: String,
    pendingInvite: MutableStateFlow<String?>,
    forwarding: () -> Message?,
    onForwardChange: (Message?) -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onSharedImages: (List<MediaItem>, Int, ViewerGuard?) -> Unit,
    onAccountSwitched: () -> Unit,
) {
    NavHost(navController = nav, startDestination = start) {
        composable("auth") {
            val authVm: AuthViewModel = viewModel(factory = Factory(app))
            // After sign-in, popUpTo(0) with inclusive removes every entry, including the auth
            // screen, so back from "main" cannot return to auth.
            PhoneAuthRoot(
                app = app,
                vm = authVm,
                onOpenSettings = { nav.navigate("server") },
                onAuthorized = {
                    nav.navigate("main") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        // The chat list receives pendingInvite as a flow, so an invite that arrives after this
        // screen is shown still reaches it.
        composable("main") { ChatListScreen(nav, app, onAccountSwitched, onOpenStory, pendingInvite) }
        composable(
            "new-chat",
            enterTransition = sheetEnter,
            exitTransition = sheetPushedAside,
            popEnterTransition = sheetReturns,
            popExitTransition = sheetExit,
        ) { org.lorvavex.app.ui.newchat.NewChatSheet(nav, app) }
        composable("friends") {
            FriendsScreen(
                app = app,
                onBack = { nav.popBackStack() },
                onOpenChat = { nav.navigate(Routes.chat(it)) },
                onAddByHandle = {},
                onOpenUser = { nav.navigate(Routes.profile(it)) },
            )
        }
        composable("bot-manage/{botId}") {
            org.lorvavex.app.ui.chats.BotManageScreen(
                app = app,
                botId = it.arguments?.getString("botId").orEmpty(),
                onBack = { nav.popBackStack() })
        }
        composable("nest/my-bots") {
            org.lorvavex.app.ui.nest.MyBotsScreen(
                app = app,
                onBack = { nav.popBackStack() },
                onNew = { nav.navigate("nest/my-bots/new") },
                onOpenBot = { nav.navigate(it) },
            )
        }
        // On creation the "new" screen is popped before navigating to the returned link, so back
        // from the new bot skips the creator form.
        composable("nest/my-bots/new") {
            org.lorvavex.app.ui.nest.NestBotNewScreen(
                app = app,
                onBack = { nav.popBackStack() },
                onCreated = { link ->
                    nav.popBackStack()
                    nav.navigate(link)
                },
            )
        }
        composable("profile/{userId}") {
            org.lorvavex.app.ui.chat.ProfileCardScreen(
                app = app,
                userId = it.arguments?.getString("userId").orEmpty(),
                onBack = { nav.popBackStack() },
                onOpenChat = { id -> nav.navigate(Routes.chat(id)) },
                onOpenProfile = { userId -> nav.navigate(Routes.profile(userId)) },
                onOpenMedia = { id -> nav.navigate(Routes.shared(id)) },
                onOpenSearch = { id -> nav.navigate(Routes.chatSearch(id)) },
            )
        }
        composable("appearance") { AppearanceScreen(app, nav, { nav.popBackStack() }, { nav.navigate("chat-background") }) }
        composable("language") { org.lorvavex.app.ui.settings.LanguageScreen(app, { nav.popBackStack() }) }
        composable("chat-background") {
            org.lorvavex.app.ui.settings.ChatBackgroundScreen(
                app,
                { nav.popBackStack() },
                onOpenAppearance = { nav.navigate("appearance") },
            )
        }
        composable("edit-profile") { EditProfileScreen(app, nav, { nav.popBackStack() }) }
        composable("phone") { PhoneScreen(app, nav, { nav.popBackStack() }) }
        composable("two-factor") { TwoFactorScreen(app, { nav.popBackStack() }) }
        composable("change-password") { ChangePasswordScreen(app, { nav.popBackStack() }) }
        composable("delete-account") { DeleteAccountScreen(app, { nav.popBackStack() }) }
        composable("birthday") {
            BirthdayScreen(app, { nav.popBackStack() }, { nav.navigate("birthdays") }) {
                // When done, the stack pops back to "main" without removing it, which also drops
                // the birthdays screen if it was opened in between.
                nav.popBackStack("main", false)
            }
        }
        composable("folders") { org.lorvavex.app.ui.settings.ChatFoldersScreen(app, { nav.popBackStack() }) }
        composable("server") { org.lorvavex.app.ui.settings.ServerScreen(app, { nav.popBackStack() }) }
        composable("blocked") { org.lorvavex.app.ui.settings.BlockedScreen(app, { nav.popBackStack() }) }
        composable("chat/{chatId}") { entry ->
            val chatId = entry.arguments?.getString("chatId") ?: ""
            // shares the chat list VM with the main screen
            val parentEntry = nav.getBackStackEntry("main")
            // Scoping the view model to the "main" entry gives this screen the same
            // ChatListViewModel instance as the chat list, so setOpenChat and refresh act on the
            // list the user returns to. getBackStackEntry throws IllegalArgumentException when
            // "main" is not on the back stack, so this route must only be reached from above
            // "main"; every route below that scopes to "main" has the same requirement.
            val chatListVm: ChatListViewModel = viewModel(parentEntry, factory = Factory(app))
            val chatListState by chatListVm.state.collectAsState()
            // the chat is loaded on its own while it isn't in the list
            var loadedChat by remember(chatId) { mutableStateOf<Chat?>(null) }
            val listedChat = chatListState.chats.firstOrNull { c -> c.id == chatId }
            // The effect is keyed on whether the chat is missing from the list, so it loads again
            // only when the chat drops out of the list. When the chat is listed, nothing is
            // fetched.
            LaunchedEffect(chatId, listedChat == null) {
                if (listedChat == null) loadedChat = app.chatRepo.getChat(chatId)
            }
            // The listed chat takes priority because it updates with the list state. loadedChat is
            // a one-time snapshot. If both are null, the title falls back to the string resource
            // and posting is allowed.
            val chat = listedChat ?: loadedChat
            // The key is the chat id, so each chat gets its own ChatViewModel. Other routes find
            // this same instance by passing the chat entry, the same key and Factory(app, chatId).
            val vm: ChatViewModel = viewModel(key = chatId, factory = Factory(app, chatId))
            // "openPost" is a one-shot request. onPostOpened clears it in the saved state handle,
            // so recomposition or returning to this entry does not open the post again.
            val openPost by entry.savedStateHandle.getStateFlow<String?>("openPost", null).collectAsState()
            // Without a known own id, "" is passed to title, peer and canPost. canPost defaults to
            // true while the chat is still unknown. transition is the destination's animation
            // scope, so global search is ignored while the enter or exit animation runs, which
            // keeps a repeated tap from pushing it twice.
            ChatScreen(
                vm = vm,
                app = app,
                title = chat?.let { c -> title(c, chatListState.myId ?: "") }
                    ?: stringResource(R.string.chat_fallback_title),
                subtitle = chat?.let { c -> peer(c, chatListState.myId ?: "") },
                chatId = chatId,
                canPost = chat?.let { ch -> canPost(ch, chatListState.myId ?: "") } ?: true,
                onBack = { chatListVm.setOpenChat(null); nav.popBackStack() },
                onForward = { m -> onForwardChange(m); nav.navigate(Routes.forward(m.id, chatId)) },
                onSharedMedia = { nav.navigate(Routes.shared(chatId)) },
                onOpenGroup = { nav.navigate(Routes.group(chatId)) },
                onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                onOpenSearch = { nav.navigate(Routes.chatSearch(chatId)) },
                initialPostId = openPost,
                onPostOpened = { entry.savedStateHandle["openPost"] = null },
                onOpenGlobalSearch = { if (!transition.isRunning) nav.navigate("global-search") },
            )
        }
        composable("story-new") { org.lorvavex.app.ui.story.StoryCreatorScreen(app, { nav.popBackStack() }) {
            nav.popBackStack()
        } }
        composable("search") { org.lorvavex.app.ui.search.ChunkSearchScreen(app, { nav.popBackStack() }, { nav.popBackStack() }) }
        composable("global-search") {
            // Global search shares the "main" list view model. Each action is dropped while this
            // screen's transition runs, so a tap during the animation cannot push a second
            // destination.
            val chatListVm: ChatListViewModel = viewModel(nav.getBackStackEntry("main"), factory = Factory(app))
            GlobalSearchScreen(
                app = app,
                vm = chatListVm,
                onBack = { nav.popBackStack() },
                onOpenChat = { id ->
                    if (!transition.isRunning) {
                        // The open chat is marked on the shared list view model before navigating.
                        // The chat screen clears it again in its onBack.
                        chatListVm.setOpenChat(id)
                        nav.navigate(Routes.chat(id))
                    }
                },
                onOpenProfile = { id -> if (!transition.isRunning) nav.navigate(Routes.profile(id)) },
                onOpenChannel = { id -> if (!transition.isRunning) nav.navigate("channel-preview/$id") },
                onNewChat = { if (!transition.isRunning) nav.navigate("new-chat") },
            )
        }
        composable("forward/{messageId}/{chatId}") {
            // The message comes from the forwarding holder, not from the route arguments. While it
            // is null, this destination draws nothing.
            val msg = forwarding()
            if (msg != null) {
                // Cancel pops first and then clears the held message. Opening a chat clears it
                // before navigating, so a stale message is never forwarded twice.
                ForwardScreen(app, msg, { nav.popBackStack() }, {
                    nav.popBackStack()
                    onForwardChange(null)
                }, onOpenChat = { id ->
                    onForwardChange(null)
                    nav.navigate(Routes.chat(id))
                })
            }
        }
        composable("birthdays") {
            // Birthdays open a card with an empty name, which the card route also uses as its
            // default.
            BirthdaysScreen(app, { nav.popBackStack() }, { nav.navigate(Routes.card(it, "")) })
        }
        // name is an optional query argument that defaults to "", so "card/{userId}" without
        // ?name= also matches.
        composable(
            "card/{userId}?name={name}",
            arguments = listOf(navArgument("name") { type = NavType.StringType; defaultValue = "" }),
        ) { org.lorvavex.app.ui.card.VisitingCardScreen(
            app = app,
            onBack = { nav.popBackStack() },
            onOpenChat = { id -> nav.navigate(Routes.chat(id)) },
        ) }
        composable("group/{chatId}") {
            val groupChatId = it.arguments?.getString("chatId").orEmpty()
            val groupEntry = nav.getBackStackEntry("main")
            val groupListVm: ChatListViewModel = viewModel(groupEntry, factory = Factory(app))
            val groupListState by groupListVm.state.collectAsState()
            val groupChat = groupListState.chats.firstOrNull { c -> c.id == groupChatId }
            // the chat type picks the channel card or the group settings
            val chatType = rememberChatType(app, groupChatId, groupChat?.type)
            // A null type means it is not known yet. A plain surface fills the screen so neither
            // the channel card nor the group settings flashes first. onOpenMessage looks up the
            // chat's ChatViewModel with the same key and factory the chat route uses, so jumpTo
            // reaches the instance already shown, and then returns to that chat. onOpenSearch
            // returns to the chat before pushing chat-search, because that route needs a chat
            // entry below it.
            when (chatType) {
                null -> Box(Modifier.fillMaxSize().background(Falcon.colors.surface))
                "channel" -> ChannelInfoScreen(
                    app = app,
                    chatId = groupChatId,
                    chat = groupChat,
                    myId = groupListState.myId,
                    onBack = { nav.popBackStack() },
                    onLeft = {
                        groupListVm.refresh()
                        nav.popBackStack("main", false)
                    },
                    onChanged = { groupListVm.refresh() },
                    onOpenChat = {
                        backToChat(nav, groupChatId)
                    },
                    onOpenMessage = { messageId ->
                        chatEntryFor(nav, groupChatId)?.let { entry ->
                            ViewModelProvider(entry, Factory(app, groupChatId))
                                .get(groupChatId, ChatViewModel::class.java)
                                .jumpTo(messageId)
                        }
                        backToChat(nav, groupChatId)
                    },
                    onOpenSettings = { nav.navigate(Routes.groupSettings(groupChatId)) },
                    onOpenMedia = { nav.navigate(Routes.shared(groupChatId)) },
                    onOpenSearch = {
                        backToChat(nav, groupChatId)
                        nav.navigate(Routes.chatSearch(groupChatId))
                    },
                    onEdit = { nav.navigate(Routes.channelEdit(groupChatId)) },
                    onAdmins = { nav.navigate(Routes.channelAdmins(groupChatId)) },
                    onStats = { nav.navigate(Routes.channelStats(groupChatId)) },
                    onLinks = { nav.navigate(Routes.chatLinks(groupChatId)) },
                    onDeleted = {
                        groupListVm.refresh()
                        nav.popBackStack("main", false)
                    },
                    onJoinRequests = { nav.navigate(Routes.chatRequests(groupChatId)) },
                )
                else -> GroupSettingsScreen(
                    app = app,
                    chatId = groupChatId,
                    onBack = { nav.popBackStack() },
                    onLeft = {
                        groupListVm.refresh()
                        nav.popBackStack("main", false)
                    },
                    onChanged = { groupListVm.refresh() },
                    onOpenMedia = { nav.navigate(Routes.shared(groupChatId)) },
                    onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                    onEditBotRights = { botId ->
                        nav.navigate(Routes.botRights(groupChatId, botId, "edit"))
                    },
                    onLinks = { nav.navigate(Routes.chatLinks(groupChatId)) },
                    onJoinRequests = { nav.navigate(Routes.chatRequests(groupChatId)) },
                )
            }
        }
        // Leaving the chat or changing it refreshes the shared "main" list. Leaving pops back to
        // "main" and keeps it, dropping every chat screen above it.
        composable("group/{chatId}/settings") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            GroupSettingsScreen(
                app = app,
                chatId = sid,
                onBack = { nav.popBackStack() },
                onLeft = {
                    chatListVm.refresh()
                    nav.popBackStack("main", false)
                },
                onChanged = { chatListVm.refresh() },
                onOpenMedia = { nav.navigate(Routes.shared(sid)) },
                onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                onEditBotRights = { botId ->
                    nav.navigate(Routes.botRights(sid, botId, "edit"))
                },
                onLinks = { nav.navigate(Routes.chatLinks(sid)) },
                onJoinRequests = { nav.navigate(Routes.chatRequests(sid)) },
            )
        }
        composable("channel/{chatId}/reactions") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            ChannelReactionsScreen(
                app = app,
                chatId = sid,
                chat = chatListVm.state.collectAsState().value.chats
                    .firstOrNull { c -> c.id == sid },
                onBack = { nav.popBackStack() },
                onSaved = { chatListVm.refresh() },
            )
        }
        composable("channel/{chatId}/edit") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val chatState = chatListVm.state.collectAsState()
            val ch = chatState.value.chats.firstOrNull { c -> c.id == sid }
            ChannelEditScreen(
                app = app,
                chatId = sid,
                chat = ch,
                myId = chatState.value.myId,
                onBack = { nav.popBackStack() },
                onSaved = { chatListVm.refresh() },
                onOpenType = { nav.navigate(Routes.channelType(sid)) },
                onOpenAdmins = { nav.navigate(Routes.channelAdmins(sid)) },
                onOpenStats = { nav.navigate(Routes.channelStats(sid)) },
                onDeleted = {
                    chatListVm.refresh()
                    nav.popBackStack("main", false)
                },
                onJoinRequests = { nav.navigate(Routes.chatRequests(sid)) },
                onOpenReactions = { nav.navigate(Routes.channelReactions(sid)) },
            )
        }
        composable("channel/{chatId}/type") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            ChannelTypeScreen(
                app = app,
                chatId = sid,
                chatName = chatListVm.state.collectAsState().value.chats
                    .firstOrNull { c -> c.id == sid }?.name.orEmpty(),
                onBack = { nav.popBackStack() },
                onChanged = { chatListVm.refresh() },
                onOpenLinks = { nav.navigate(Routes.chatLinks(sid)) },
            )
        }
        composable("channel/{chatId}/admins") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val admsState = chatListVm.state.collectAsState()
            ChannelAdminsScreen(
                app = app,
                chatId = sid,
                chat = admsState.value.chats.firstOrNull { c -> c.id == sid },
                myId = admsState.value.myId,
                onBack = { nav.popBackStack() },
                onBotRights = { botId -> nav.navigate(Routes.botRights(sid, botId, "edit")) },
            )
        }
        composable("channel/{chatId}/stats") {
            org.lorvavex.app.ui.chats.ChannelStatsScreen(
                app = app,
                chatId = it.arguments?.getString("chatId").orEmpty(),
                onBack = { nav.popBackStack() },
            )
        }
        composable("chat/{chatId}/links") {
            // invite link manager
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            // The chat may be missing from the list. Its name then becomes "", and
            // rememberChatType receives a null type hint.
            val linksChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            val chatType = rememberChatType(app, sid, linksChat?.type)
            InviteLinksScreen(
                app, sid, chatType, linksChat?.name.orEmpty(), { nav.popBackStack() },
                onOpen = { inviteId -> nav.navigate(Routes.chatLink(sid, inviteId)) },
                onOpenCreator = { userId -> nav.navigate(Routes.chatAdminLinks(sid, userId)) },
                onRequests = { nav.navigate(Routes.chatRequests(sid)) },
            )
        }
        composable("chat/{chatId}/links/{inviteId}") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val inviteId = it.arguments?.getString("inviteId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val linkChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            val chatType = rememberChatType(app, sid, linkChat?.type)
            InviteLinkScreen(
                app = app,
                chatId = sid,
                inviteId = inviteId,
                chatType = chatType,
                chatName = linkChat?.name.orEmpty(),
                onBack = { nav.popBackStack() },
                onOpenProfile = { userId -> nav.navigate(Routes.profile(userId)) },
                onRequests = { id -> nav.navigate(Routes.chatRequests(sid, id)) },
            )
        }
        // invite links made by one admin
        composable("chat/{chatId}/links/by/{userId}") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val userId = it.arguments?.getString("userId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val linkChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            val chatType = rememberChatType(app, sid, linkChat?.type)
            AdminLinksScreen(
                app = app,
                chatId = sid,
                userId = userId,
                chatType = chatType,
                chatName = linkChat?.name.orEmpty(),
                onBack = { nav.popBackStack() },
                onOpen = { inviteId -> nav.navigate(Routes.chatLink(sid, inviteId)) },
            )
        }
        // inviteId is an optional query argument that may be null, so "chat/{id}/requests" with no
        // query opens every request.
        composable("chat/{chatId}/requests?invite={inviteId}", arguments = listOf(navArgument("inviteId") {
            type = NavType.StringType; nullable = true; defaultValue = null
        })) {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val reqChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            // A blank invite id is treated like a missing one. For example, "?invite=" reaches the
            // screen as null.
            val inviteId = it.arguments?.getString("inviteId")?.takeIf { id -> id.isNotBlank() }
            val chatType = rememberChatType(app, sid, reqChat?.type)
            JoinRequestsScreen(
                app, sid, inviteId, chatType, { nav.popBackStack() },
                onOpenProfile = { userId -> nav.navigate(Routes.profile(userId)) },
            )
        }
        composable("channel-preview/{chatId}") {
            // after joining, the chat replaces the preview on the stack
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            // Refreshing the list before navigating lets the chat route find the newly joined chat
            // in the list instead of loading it on its own. popUpTo takes the route pattern, so it
            // matches this destination whatever the chat id.
            ChannelPreviewScreen(
                app = app,
                chatId = it.arguments?.getString("chatId").orEmpty(),
                onBack = { nav.popBackStack() },
                onJoined = { id ->
                    chatListVm.refresh()
                    nav.navigate(Routes.chat(id)) { popUpTo("channel-preview/{chatId}") { inclusive = true } }
                },
            )
        }
        // place defaults to "group". admin and param may be null.
        composable("bot-add/{botId}?place={place}&admin={admin}&param={param}",
            arguments = listOf(
                navArgument("place") { type = NavType.StringType; defaultValue = "group" },
                navArgument("admin") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("param") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            // admin is a space-separated list. For example, "a b" becomes ["a", "b"]. Both an
            // empty and a missing value give an empty list.
            BotAddTarget(
                app = app,
                botId = it.arguments?.getString("botId").orEmpty(),
                place = it.arguments?.getString("place").orEmpty(),
                admin = it.arguments?.getString("admin")?.takeIf(String::isNotEmpty)?.split(" ").orEmpty(),
                param = it.arguments?.getString("param"),
                onBack = { nav.popBackStack() },
            )
        }
        // flow defaults to "edit", the value the group and admin screens also pass explicitly.
        composable("bot-rights/{chatId}/{botId}?flow={flow}&admin={admin}&param={param}",
            arguments = listOf(
                navArgument("flow") { type = NavType.StringType; defaultValue = "edit" },
                navArgument("admin") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("param") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            StartBotScreen(
                app = app,
                chatId = it.arguments?.getString("chatId").orEmpty(),
                botId = it.arguments?.getString("botId").orEmpty(),
                flow = it.arguments?.getString("flow").orEmpty(),
                admin = it.arguments?.getString("admin")?.takeIf(String::isNotEmpty)?.split(" ").orEmpty(),
                param = it.arguments?.getString("param"),
                onBack = { nav.popBackStack() },
                onDone = { nav.popBackStack() },
            )
        }
        composable("shared/{chatId}") {
            org.lorvavex.app.ui.shared.SharedMediaScreen(
                app, it.arguments?.getString("chatId").orEmpty(),
                onBack = { nav.popBackStack() },
                onOpenImages = { items, index, guard -> onSharedImages(items, index, guard) },
                onOpenLink = { link -> nav.navigate(link) },
            )
        }
        composable("archive") {
            // the archive shares the chat list VM of the main screen
            val arcEntry = nav.getBackStackEntry("main")
            val arcVm: ChatListViewModel = viewModel(arcEntry, factory = Factory(app))
            ArchiveScreen(
                vm = arcVm,
                onOpenChat = { id -> nav.navigate(Routes.chat(id)) },
                onBack = { nav.popBackStack() },
            )
        }
        // search inside the chat below on the stack
        composable("chat-search/{chatId}") {
            val cid = it.arguments?.getString("chatId").orEmpty()
            // getBackStackEntry throws when no chat is on the stack. runCatching turns that into
            // null, and the screen then removes itself.
            val chatEntry = runCatching { nav.getBackStackEntry("chat/{chatId}") }.getOrNull()
            if (chatEntry == null) {
                // The pop runs in an effect rather than during composition, and only once because
                // the key is Unit.
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                // The chat entry, chat id key and factory match the chat route, so this resolves
                // that screen's existing ChatViewModel. jumpTo therefore scrolls the chat the user
                // returns to.
                val vm: ChatViewModel = viewModel(chatEntry, key = cid, factory = Factory(app, cid))
                val myId = vm.state.collectAsState().value.myId
                ChatSearchScreen(app, cid, myId, { nav.popBackStack() },
                    onOpen = { m ->
                        vm.jumpTo(m.id)
                        nav.popBackStack()
                    })
            }
        }
        // pinned messages of the chat below on the stack
        composable("pinned/{chatId}") {
            val cid = it.arguments?.getString("chatId").orEmpty()
            // As with chat search, a missing chat entry closes this sheet instead of creating a
            // detached view model.
            val chatEntry = runCatching { nav.getBackStackEntry("chat/{chatId}") }.getOrNull()
            if (chatEntry == null) {
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                val vm: ChatViewModel = viewModel(chatEntry, key = cid, factory = Factory(app, cid))
                val chatState by vm.state.collectAsState()
                // With no chat loaded yet, the sheet shows an empty list.
                val items = chatState.chat?.pinnedMessages ?: emptyList()
                // Unpinning is offered only when both the chat and the own id are known and
                // canPost allows it. A null in either gives false.
                val canPin = chatState.chat?.let { c -> chatState.myId?.let { id -> canPost(c, id) } } == true
                PinnedListSheet(items, chatState.myId, canPin,
                    onOpen = { m -> vm.jumpTo(m.id) },
                    onUnpin = { m -> vm.togglePin(m, true) },
                    onClose = { nav.popBackStack() })
            }
        }
        composable("new-call") {
            org.lorvavex.app.ui.chat.GroupCallPickScreen(app, null, { nav.popBackStack() })
        }
        composable("contacts/registered") {
            org.lorvavex.app.ui.chats.UserPickerScreen(app, { nav.popBackStack() }, {
                nav.navigate("new-chat/group")
            }, withNew = false)
        }
        composable("contacts/invite") {
            org.lorvavex.app.ui.chats.SmsInvitePickerScreen(
                app = app,
                onBack = { nav.popBackStack() },
            )
        }
        composable("new-chat/group",
            enterTransition = stepEnter,
            popExitTransition = stepExit) {
            org.lorvavex.app.ui.newchat.GroupWizard(nav, app, isChannel = false)
        }
        composable("new-chat/channel",
            enterTransition = stepEnter,
            popExitTransition = stepExit) {
            org.lorvavex.app.ui.newchat.GroupWizard(nav, app, isChannel = true)
        }
        composable("new-chat/book",
            enterTransition = sheetEnter,
            popExitTransition = sheetExit) {
            // Unlike the sign-in exit, this popUpTo(0) is not inclusive.
            org.lorvavex.app.ui.newchat.ContactsBookSheet(nav, app,
                onPick = { id -> nav.navigate(Routes.chat(id)) { popUpTo(0) } })
        }
        composable("devices") { DevicesScreen(app, { nav.popBackStack() }) }
        composable("accounts") {
            AccountsScreen(app, { nav.popBackStack() }) {
                onAccountSwitched()
            }
        }
        composable("privacy") { PrivacyScreen(app, { nav.popBackStack() }, { nav.navigate(Routes.privacy(it)) }, {
            nav.navigate("phone")
        }) }
        composable("privacy/{key}") {
            // launchSingleTop keeps repeated taps from stacking the same exceptions screen twice
            // when it is already on top.
            org.lorvavex.app.ui.settings.PrivacyVisibilityScreen(app, it.arguments?.getString("key").orEmpty(),
                { nav.popBackStack() }, { key, always ->
                    nav.navigate(Routes.privacyExceptions(key, always)) { launchSingleTop = true }
                })
        }
        // always is true only for the exact string "1". Any other value, or a missing one, gives
        // false.
        composable("privacy/{key}/exceptions/{always}") {
            org.lorvavex.app.ui.settings.ExceptionPickerScreen(
                it.arguments?.getString("key").orEmpty(),
                it.arguments?.getString("always") == "1",
            )
        }
        composable("away-deletion") { org.lorvavex.app.ui.settings.PrivacyOptionsScreen(app, { nav.popBackStack() },
            onOpenVisibility = { nav.navigate(Routes.privacy(it)) }) }
        composable("data-settings") { org.lorvavex.app.ui.settings.DataSettingsScreen(app, { nav.popBackStack() }) }
        composable("notifications") { NotificationSettingsScreen(app, { nav.popBackStack() }, { nav.navigate(Routes.notif(it)) }) }
        composable("notifications/{kind}") {
            val kindArg = it.arguments?.getString("kind")
            // Any kind other than "channels", including a missing one, opens the chats tab.
            val initialTab = if (kindArg == "channels") "channels" else "chats"
            ChatExceptionsScreen(app, initialTab, { nav.popBackStack() },
                { nav.navigate(Routes.notification(it)) }, { nav.navigate(Routes.notificationSound(it)) },
                onOpenContacts = { nav.navigate("contacts/registered") })
        }
        composable("notifications/{kind}/sound") {
            SoundPickerScreen(app, it.arguments?.getString("kind").orEmpty(), { nav.popBackStack() })
        }
        composable("night-mode") { org.lorvavex.app.ui.settings.NightModeScreen(app, { nav.popBackStack() }) }
        composable("bubble-corners") { org.lorvavex.app.ui.settings.BubbleCornersScreen(app, { nav.popBackStack() }) }
        composable("stickers-settings") { org.lorvavex.app.ui.settings.StickersScreen(app, { nav.popBackStack() }) }
        composable("call-quality") {
            org.lorvavex.app.ui.call.CallQualitySheetScreen({ nav.popBackStack() }) { _, _, _ ->
                nav.popBackStack()
            }
        }
        composable("call-connection") {
            org.lorvavex.app.ui.call.ConnectionDiagnosticsScreen { nav.popBackStack() }
        }
        composable("energy") { EnergyScreen(onBack = { nav.popBackStack() }) }
        composable("app-icon") { AppIconScreen(onBack = { nav.popBackStack() }) }
        composable("storage") { org.lorvavex.app.ui.settings.StorageScreen(app, { nav.popBackStack() }) }
        composable("browser") { org.lorvavex.app.ui.settings.BrowserScreen() }
        composable("passcode") { PasscodeScreen() }
        composable("profile-stories") {
            org.lorvavex.app.ui.profile.ProfileStoriesScreen(app, onBack = { nav.popBackStack() })
        }
        composable("change-username") { ChangeUsernameScreen(app, { nav.popBackStack() }) }
    }
}
