/*
 * Root shows a launch view until the app's ready signal completes, then hands over to Content.
 * Content picks the first destination from whether a token is stored and builds the navigation
 * graph through Screens. It turns the activity's pending flows (invite, chat, post, theme) into
 * navigation once the "main" entry is on the stack, and clears each flow after use so it is
 * handled once. Most chat-related routes share the ChatListViewModel owned by the "main"
 * back-stack entry, so those routes expect "main" below them. The helpers chatEntryFor and
 * backToChat reuse a chat screen that is already open instead of pushing a second copy.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.canPost
import org.lorvavex.app.data.peer
import org.lorvavex.app.data.title
import org.lorvavex.app.data.lastSeen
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
import org.lorvavex.app.ui.MainTabs
import org.lorvavex.app.ui.chats.NewChatScreen
import org.lorvavex.app.ui.common.TabScreens
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.drop
import org.lorvavex.app.calls.GroupCallScreen
import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.auth.LogoutStep
import org.lorvavex.app.ui.auth.logoutStep
import org.lorvavex.app.ui.bots.UserLinkEffect
import org.lorvavex.app.ui.calls.NewCallContent
import org.lorvavex.app.ui.chats.JoinInviteSheet
import org.lorvavex.app.ui.common.CallMiniBar
import org.lorvavex.app.ui.common.InAppBannerHost
import org.lorvavex.app.ui.common.PublicNameEffect
import org.lorvavex.app.ui.common.QuickNoticeHost
import org.lorvavex.app.ui.contacts.InviteContactsScreen
import org.lorvavex.app.ui.contacts.RegisteredContactsScreen
import org.lorvavex.app.ui.lock.LockScreen
import org.lorvavex.app.ui.miniapp.MiniAppLayer
import org.lorvavex.app.ui.miniapp.miniAppNavigator
import org.lorvavex.app.ui.newchat.GroupKind
import org.lorvavex.app.ui.newchat.NewGroupScreen
import org.lorvavex.app.ui.newchat.PhoneBookScreen
import org.lorvavex.app.ui.settings.AccountsScreen
import org.lorvavex.app.ui.settings.DevicesScreen
import org.lorvavex.app.ui.settings.PrivacyItemScreen
import org.lorvavex.app.ui.settings.PrivacyScreen
import org.lorvavex.app.ui.settings.StickerSetEffect
import org.lorvavex.app.ui.settings.saveCustomTheme
import org.lorvavex.app.ui.stories.StoryViewer
import org.lorvavex.app.ui.update.AppUpdate
import org.lorvavex.app.ui.update.UpdateBanner
import org.lorvavex.app.ui.update.UpdateRequiredScreen

// Builds the comma-separated admin rights argument for a bot add link, or null if no admin is wanted.
private fun linkAdminArg(link: BotAddLink): String? {
    // A null return leaves the bot-add route's admin argument unset, which the route declares as
    // nullable with a null default. Callers can therefore tell "no admin wanted" apart from an
    // admin request with no rights.
    if (!link.wantsAdmin) return null
    // Keys follow the declaration order of BotRight.entries, not the order of link.rights. Each
    // entry whose api name appears in rights contributes its link name, and "manage_chat" goes
    // last when manage is set. For example, if rights match the first and third entries and manage
    // is true, the list holds those two link names followed by "manage_chat".
    val keys = BotRight.entries.filter { link.rights.contains(it.api) }.map { it.link } +
        if (link.manage) listOf("manage_chat") else emptyList()
    // With wantsAdmin true, no matching rights and manage false, the list is empty and the result
    // is the empty string rather than null. The admin argument is then still passed to the route.
    return keys.joinToString(",")
}

// Find the chat screen already sitting in the back-stack for this chat.
private fun chatEntryFor(navController: NavHostController, chatId: String): NavBackStackEntry? {
    // getBackStackEntry throws when no entry with this route pattern is on the stack; runCatching
    // turns that into null. When the pattern matches, it yields the topmost chat entry.
    val entry = runCatching { navController.getBackStackEntry("chat/{chatId}") }.getOrNull()
    // Only that topmost chat entry is checked. If a different chat sits above an older entry for
    // this chat, the result is null and the caller opens a fresh copy.
    return entry?.takeIf { it.arguments?.getString("chatId") == chatId }
}

// Go back to an already-open chat instead of stacking a duplicate on top of it;
// only open a fresh one if it isn't in the stack.
private fun backToChat(navController: NavHostController, chatId: String) {
    if (chatEntryFor(navController, chatId) != null) {
        // Popping non-inclusively removes every entry above the topmost chat entry and leaves it
        // on top. Its ChatViewModel and screen state survive because no new entry is created.
        // chatEntryFor has just confirmed that this top chat entry is the wanted chat.
        navController.popBackStack("chat/{chatId}", false)
    } else {
        // The chat is not the topmost chat entry, so a new entry is pushed. Back from it returns
        // to whatever screen was showing.
        navController.navigate(Routes.chat(chatId))
    }
}

// Shows the launch screen until the app is ready, then the app.
@Composable
fun Root(activity: MainActivity, falcon: FalconApp, pendingInvite: MutableStateFlow<String?>, pendingChat: MutableStateFlow<String?>, pendingTheme: MutableStateFlow<CustomTheme?>, pendingPost: MutableStateFlow<String?>) {
    // The initial value reads isCompleted synchronously, so a ready signal that has already
    // completed skips the launch view entirely.
    var ready by remember { mutableStateOf(falcon.ready.isCompleted) }
    if (!ready) {
        // await suspends until the ready signal completes. Setting ready then recomposes this
        // function into the other branch, which leaves this effect and launch view behind.
        LaunchedEffect(Unit) { falcon.ready.await(); ready = true }
        LaunchView()
    } else {
        Content(activity, falcon, pendingInvite, pendingChat, pendingTheme, pendingPost)
    }
}

/** Opens [route] from a tap, unless the screen on top is not settled yet (a transition is under
 *  way), so a quick second tap does not push the route twice. */
internal fun tap(nav: NavHostController, route: String) {
    // Comparing with "!= false" lets a null chain (no current entry yet) navigate as well. A tap
    // is dropped only when the top entry's state is known and below RESUMED. For example, while an
    // enter transition keeps the top entry at STARTED, isAtLeast returns false and the second push
    // never happens.
    if (nav.currentBackStackEntry?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false) {
        nav.navigate(route)
    }
}

/** The chat list view model of the "main" entry, or null while "main" is not on the stack. */
internal fun contentChatList(nav: NavHostController, app: AppContainer): ChatListViewModel? =
    runCatching { nav.getBackStackEntry("main") }.getOrNull()
        ?.let { ViewModelProvider(it, Factory(app))[ChatListViewModel::class.java] }

/**
 * The shell between [Root] and the [Screens] graph: starts on the sign-in or the tabs, hands the
 * activity's pending links and taps to the graph, and hosts the layers over it (mini call bar,
 * update banner, story viewer, invite sheet, mini apps, group call, lock, required update).
 */
@Composable
private fun Content(
    activity: MainActivity,
    falcon: FalconApp,
    pendingInvite: MutableStateFlow<String?>,
    pendingChat: MutableStateFlow<String?>,
    pendingTheme: MutableStateFlow<CustomTheme?>,
    pendingPost: MutableStateFlow<String?>,
) {
    // The app container supplies every repository, flow and action used below and is passed down
    // to all screens.
    val app = falcon.container
    val nav = rememberNavController()
    // Signed in when a token is stored: the tabs; otherwise the sign-in.
    var start by remember { mutableStateOf<String?>(null) }
    // start stays null until this effect runs once. The NavHost is not built before that, because
    // its start destination is read only when the graph is first created.
    LaunchedEffect(Unit) { start = if (app.tokens.current() != null) "main" else "auth" }
    // While the start destination is undecided, this returns early after emitting the launch view,
    // so nothing below (graph, effects, layers) is composed yet.
    val begin = start ?: return LaunchView()

    val entry = nav.currentBackStackEntryAsState()
    // The route pattern of the top entry, for example "chat/{chatId}" rather than a concrete id.
    // It is null before the graph has pushed its first entry.
    val route = entry.backStackEntryValue()?.destination?.route
    // Links and taps wait until the signed-in graph stands.
    val ready = route != null && runCatching { nav.getBackStackEntry("main") }.isSuccess
    val locked = app.lock.locked.collectAsState()
    val update = falcon.updates.state.collectAsState()
    val groupCall = app.groupCalls.state.collectAsState()
    val groupMinimized by app.groupCalls.minimized.collectAsState()
    val loggedOut = app.loggedOut.collectAsState()
    val me by app.me.collectAsState()
    // The story group and the forwarded message live here, above the NavHost, so they outlive
    // individual destinations. The forward route reads the message back through the supplier
    // passed to Screens.
    val story = remember { mutableStateOf<StoryGroup?>(null) }
    val forwarding = remember { mutableStateOf<Message?>(null) }
    val invite by pendingInvite.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // A sign-out anywhere returns to the sign-in, once the graph is up.
    LaunchedEffect(loggedOut.booleanValue(), route) {
        val authInStack = runCatching { nav.getBackStackEntry("auth") }.isSuccess
        if (logoutStep(loggedOut.booleanValue(), route != null, authInStack) == LogoutStep.GoToAuth) {
            // popUpTo(0) with inclusive clears the whole stack. Back from the sign-in then cannot
            // return to a signed-in screen.
            nav.navigate("auth") { popUpTo(0) { inclusive = true } }
        }
    }
    // A notification tap: open the chat (at a post, or on its join requests).
    val chatId by pendingChat.collectAsState()
    // Keyed on ready too, so a notification tap that arrives during sign-in is held in pendingChat
    // and handled when ready turns true.
    LaunchedEffect(chatId, ready) {
        val id = chatId ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        // The id is cleared before navigating. The effect re-runs on the new null value and stops
        // at the check above instead of opening the chat twice.
        pendingChat.value = null
        // The post id is read and cleared in one step and is only consumed together with a chat
        // id. A post without a chat stays pending.
        val post = pendingPost.value.also { pendingPost.value = null }
        backToChat(nav, id)
        // After backToChat the current entry is the chat entry, popped to or newly pushed. The
        // chat route reads its post to open from that entry's saved state handle.
        if (post != null) nav.currentBackStackEntry?.savedStateHandle?.set(Routes.OPEN_POST, post)
        // pushedList marks a join-request push for this chat. The mark is cleared before pushing
        // the requests screen on top of the chat, so back from the requests returns to the chat.
        if (JoinRequestCounters.pushedList.value == id) {
            JoinRequestCounters.pushedList.value = null
            nav.navigate(Routes.chatRequests(id))
        }
    }
    // A shared theme link: kept among the custom themes and selected.
    val theme by pendingTheme.collectAsState()
    LaunchedEffect(theme, ready) {
        val t = theme ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        // The theme is saved first and the chat background screen opened. The flow is cleared
        // last, and the effect's re-run on null stops at the check above.
        saveCustomTheme(app, t)
        nav.navigate(Routes.CHAT_BACKGROUND)
        pendingTheme.value = null
    }
    // Once signed in: the server's channel features, read afresh.
    LaunchedEffect(ready) { if (ready) refreshChannels(app) }
    // Server events: a deleted chat closes its screen; a reconnect refreshes the list; a busy
    // group call says so.
    val knownNames = remember { HashMap<String, String>() }
    // Strings are resolved here during composition because the collectors run in coroutines, where
    // stringResource cannot be called.
    val deletedTitled = stringResource(R.string.chinfo_deleted)
    val deletedUntitled = stringResource(R.string.chinfo_deleted_untitled)
    val busyText = stringResource(R.string.groupcall_busy_personal)
    LaunchedEffect(nav) {
        // The collection lives as long as this composition and this NavHostController, and
        // restarts only if nav changes.
        app.socket.events.collect(ChatDeletedCollector(scope, knownNames, nav, deletedTitled, deletedUntitled))
    }
    // drop(1) skips the first value the flow emits, so only later reconnects trigger a chat list
    // refresh.
    LaunchedEffect(nav) { falcon.reconnects.drop(1).collect(ChatListRefreshCollector(scope, nav, app)) }
    // Keyed on Unit, so group-call notices are collected once for the lifetime of Content.
    LaunchedEffect(Unit) { app.groupCalls.notices.collect(BusyTextCollector(busyText)) }
    LaunchedEffect(ready) {
        // contentChatList is null when "main" is missing, in which case nothing is collected. The
        // collection is cancelled when ready changes, and each state update overwrites names by
        // chat id.
        if (ready) contentChatList(nav, app)?.state?.collect { s -> s.chats.forEach { c -> c.name?.let { knownNames[c.id] = it } } }
    }

    // covered is true when the lock is on, a required update blocks the app, or a group call is
    // active and not minimized. MiniAppLayer receives it to know that something is drawn over it.
    val covered = locked.booleanValue() || update.updateStateValue() is AppUpdate.State.Required ||
        (groupCall.groupCallStateValue() !is GroupCallState.Idle && !groupMinimized)
    // Children of this Box are drawn in order, so the lock and required-update boxes at the end
    // sit above the graph and every other layer.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The call bar and the update banner take their own height at the top of the Column,
            // and weight(1f) gives the graph whatever height is left.
            CallMiniBar(app.calls, app.groupCalls)
            org.lorvavex.app.calls.CallWindowEffect(app.calls)
            // Only the Available state shows the banner. A Required update instead gets the
            // blocking screen at the end of this Box.
            if (update.updateStateValue() is AppUpdate.State.Available) {
                UpdateBanner(onUpdate = { falcon.updates.open(activity) }, onDismiss = { falcon.updates.postpone() })
            }
            Box(Modifier.weight(1f)) {
                Screens(
                    app = app,
                    nav = nav,
                    start = begin,
                    pendingInvite = pendingInvite,
                    forwarding = { forwarding.value },
                    onForwardChange = { forwarding.putMessage(it) },
                    onOpenStory = { story.putStoryGroup(it) },
                    onAccountSwitched = {
                        // Another account: back to its tabs from the top.
                        nav.navigate("main") { popUpTo(0) { inclusive = true } }
                    },
                )
            }
        }
        // The effects receive ready, and opening a chat goes through backToChat, so a link to an
        // already-open chat returns to it instead of stacking a copy.
        PublicNameEffect(app, ready, onOpenChat = { backToChat(nav, it) }, onOpenPreview = { nav.navigate(Routes.channelPreview(it)) })
        UserLinkEffect(
            app, ready,
            onOpenChat = { backToChat(nav, it) },
            onOpenProfile = { nav.navigate(Routes.profile(it)) },
            onAddToChat = { botId, link -> nav.navigate(Routes.botAdd(botId, link.place, linkAdminArg(link), link.param)) },
            onOpenPublicChannel = { nav.navigate(Routes.channelPreview(it.id)) },
        )
        StickerSetEffect(app, ready)
        InAppBannerHost(onOpen = { backToChat(nav, it) })
        QuickNoticeHost()
        // The sheet is shown only while ready and an invite code is pending. Every outcome clears
        // pendingInvite, which removes the sheet on the next composition.
        if (ready) invite?.let { code ->
            JoinInviteSheet(
                app, code,
                onJoined = { id -> pendingInvite.value = null; backToChat(nav, id) },
                onClose = { pendingInvite.value = null },
                onPreview = { id -> pendingInvite.value = null; nav.navigate(Routes.channelPreview(id)) },
            )
        }
        // me?.id.orEmpty() passes an empty id while the signed-in user has not loaded.
        story.value?.let { g -> StoryViewer(app, g, me?.id.orEmpty(), onClose = { story.putStoryGroup(null) }) }
        // The navigator is remembered per Context, and it opens a profile route when a mini app
        // asks for one.
        if (ready) MiniAppLayer(app, covered, remember(context) { miniAppNavigator(context) { nav.navigate(Routes.profile(it)) } })
        // This is the same condition as the group-call part of covered, so the full-screen call
        // and the covered flag stay in step.
        if (groupCall.groupCallStateValue() !is GroupCallState.Idle && !groupMinimized) {
            GroupCallScreen(app.groupCalls, me, loadMe = { app.refreshMe() })
        }
        // The prompt is composed only on the main tabs once the graph stands, never during sign-in
        // or on inner screens.
        if (ready && route == "main") NotificationAsk(activity)
        if (locked.booleanValue()) {
            // The full-size box is composed after every other layer, so it sits on top. Its
            // pointerInput runs the blockTouches handler for touches that reach it.
            Box(Modifier.fillMaxSize().pointerInput(Unit, blockTouches)) {
                LockScreen(app.lock, onUnlock = { activity.unlock() }, onSignOut = { activity.signOutFromLock() })
            }
        }
        (update.updateStateValue() as? AppUpdate.State.Required)?.let {
            // The same full-size pointer box is placed on top for a required update, and the only
            // action offered is opening the update.
            Box(Modifier.fillMaxSize().pointerInput(Unit, blockTouches)) {
                UpdateRequiredScreen(falcon.updates.currentBuild) { falcon.updates.open(activity) }
            }
        }
    }
}

/** Asks once, on Android 13 and up, to allow notifications. */
@Composable
private fun NotificationAsk(activity: MainActivity) {
    // The initial value is computed once per composition of this function. The dialog shows only
    // when the permission is needed and no earlier answer was recorded.
    var show by remember { mutableStateOf(Notifications.needsPermission(activity) && !Notifications.wasAsked(activity)) }
    // The result is not used. The launcher is registered before the early return so that it stays
    // registered whether or not the dialog is showing.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    if (!show) return
    AlertDialog(
        onDismissRequest = { show = false; Notifications.markAsked(activity) },
        title = ComposableSingletonsMainActivityKt.notifAskTitle,
        text = ComposableSingletonsMainActivityKt.notifAskText,
        confirmButton = {
            TextButton(onClick = {
                show = false
                Notifications.markAsked(activity)
                Notifications.markRequested(activity)
                request.launch(Manifest.permission.POST_NOTIFICATIONS)
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = { show = false; Notifications.markAsked(activity) }) {
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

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
    onAccountSwitched: () -> Unit,
) {
    // start is fixed when the graph is first built. Later switches between sign-in and tabs happen
    // through navigate with popUpTo(0).
    NavHost(navController = nav, startDestination = start) {
        composable("auth") {
            // The AuthViewModel is scoped to the "auth" entry and is discarded when onDone clears
            // the stack.
            val authVm: AuthViewModel = viewModel(factory = Factory(app))
            PhoneAuthRoot(
                app = app,
                authVm = authVm,
                onServerSettings = { nav.navigate("server") },
                onDone = {
                    nav.navigate("main") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        composable("main") {
            // onInvite only stores the code in pendingInvite; Content then shows the join sheet
            // over the graph.
            mainTabsContent(app, nav, onAccountSwitched, onOpenStory, onInvite = { pendingInvite.value = it })
        }
        // The sheet transitions cover push, being pushed aside by a step, returning and popping.
        // The new-chat steps below use their own transitions.
        composable(
            "new-chat",
            enterTransition = sheetEnter,
            exitTransition = sheetPushedAside,
            popEnterTransition = sheetReturns,
            popExitTransition = sheetExit,
        ) { newChatContent(app, nav) }
        composable("friends") {
            // Chats open with a plain push here, without the duplicate check that backToChat does.
            org.lorvavex.app.ui.friends.FriendsScreen(
                app = app,
                onBack = { nav.popBackStack() },
                onOpenChat = { nav.navigate(Routes.chat(it)) },
                onAddByHandle = {},
                onOpenUser = { nav.navigate(Routes.profile(it)) },
            )
        }
        composable("bot-manage/{botId}") { botSettingsDestination(app, nav, this, it) }
        composable("nest/my-bots") { myBotsDestination(app, nav, this, it) }
        composable("nest/my-bots/new") { createBotDestination(app, nav, this, it) }
        composable("profile/{userId}") { userOrBotScreen(app, nav, this, it) }
        composable("appearance") { appearanceScreen(app, nav, this, it) }
        composable("language") { languagePickerScreen(app, nav, this, it) }
        composable("chat-background") { chatBackgroundScreen(app, nav, this, it) }
        composable("edit-profile") { EditProfileRoute(app, nav) }
        composable("phone") { PhoneRoute(app, nav) }
        composable("two-factor") { TwoFactorRoute(app, nav) }
        composable("change-password") { ChangePasswordRoute(app, nav) }
        composable("delete-account") { DeleteAccountRoute(app, nav) }
        composable("birthday") { BirthdayRoute(app, nav) }
        composable("folders") { FoldersRoute(app, nav) }
        composable("server") { ServerRoute(app, nav) }
        composable("blocked") { BlockedRoute(app, nav) }
        composable("chat/{chatId}") { entry ->
            val chatId = entry.arguments?.getString("chatId") ?: ""
            // shares the chat list VM with the main screen
            val parentEntry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(parentEntry, factory = Factory(app))
            val chatListState by chatListVm.state.collectAsState()
            // the chat is loaded on its own while it isn't in the list
            val loaded = remember(chatId) { mutableStateOf<Chat?>(null) }
            val loadedChat by loaded
            val listedChat = chatListState.chats.firstOrNull { c -> c.id == chatId }
            // Loads the chat only while it is missing from the list, then refreshes the list.
            FetchChatAndRefresh(listedChat, chatListVm, app, chatId, loaded)
            // The chat from the list is preferred, and the separately loaded chat is used only
            // while the chat is absent from the list.
            val chat = listedChat ?: loadedChat
            // The key is the chat id on this chat entry. The chat-search and pinned routes and the
            // jump callbacks ask the same entry with the same key and so get this instance.
            val vm: ChatViewModel = viewModel(key = chatId, factory = Factory(app, chatId))
            // The open-post id is written into this entry's saved state by the notification
            // handling in Content. onPostOpened clears it so it is not replayed on recomposition.
            val openPost by entry.savedStateHandle.getStateFlow<String?>("openPost", null).collectAsState()
            ChatScreen(
                vm = vm,
                app = app,
                title = chat?.let { c -> c.title(chatListState.myId ?: "") }
                    ?: stringResource(R.string.chat_fallback_title),
                subtitle = chat?.let { c -> c.peer(chatListState.myId ?: "") }?.let { p -> lastSeen(LocalContext.current, p.lastSeen) },
                chatId = chatId,
                canPost = chat?.let { ch -> ch.canPost(chatListState.myId ?: "") } ?: true,
                onBack = { chatListVm.setOpenChat(null); nav.popBackStack() },
                onForward = { m -> onForwardChange(m); nav.navigate(Routes.forward(m.id, chatId)) },
                onSharedMedia = { nav.navigate(Routes.shared(chatId)) },
                onOpenPinned = { nav.navigate(Routes.pinned(chatId)) },
                onOpenGroup = { nav.navigate(Routes.group(chatId)) },
                onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                onOpenSearch = { nav.navigate(Routes.chatSearch(chatId)) },
                initialPostId = openPost,
                onPostOpened = { entry.savedStateHandle["openPost"] = null },
                onOpenGlobalSearch = { if (!transition.isRunning) nav.navigate("global-search") },
            )
        }
        composable("story-new") { StoryCreateRoute(app, nav) }
        composable("search") { MessageSearchRoute(app, nav) }
        composable("global-search") {
            // Global search uses the chat list model of "main", so it needs "main" on the stack.
            val chatListVm: ChatListViewModel = viewModel(nav.getBackStackEntry("main"), factory = Factory(app))
            GlobalSearchScreen(
                app = app,
                listVm = chatListVm,
                onClose = { nav.popBackStack() },
                onOpenChat = { id ->
                    if (!transition.isRunning) openChatFromGlobalSearch(chatListVm, nav, id)
                },
                onOpenProfile = { id -> if (!transition.isRunning) nav.navigate(Routes.profile(id)) },
                onOpenChannelPreview = { id -> if (!transition.isRunning) openChannelPreview(nav, id) },
                onOpenMyBots = { if (!transition.isRunning) openMyBots(nav) },
            )
        }
        composable("forward/{messageId}/{chatId}") {
            // forwarding supplies the message stored by the chat screen, and the callback clears
            // it with onForwardChange(null).
            forwardScreen(forwarding, nav, app, { onForwardChange(null) }, this, it)
        }
        composable("birthdays") { birthdaysScreen(app, nav, this, it) }
        // name is optional in the route and defaults to an empty string.
        composable(
            "card/{userId}?name={name}",
            arguments = listOf(navArgument("name") { type = NavType.StringType; defaultValue = "" }),
        ) { contactCardScreen(app, nav, this, it) }
        composable("group/{chatId}") {
            val groupChatId = it.arguments?.getString("chatId").orEmpty()
            val groupEntry = nav.getBackStackEntry("main")
            val groupListVm: ChatListViewModel = viewModel(groupEntry, factory = Factory(app))
            val groupListState by groupListVm.state.collectAsState()
            val groupChat = groupListState.chats.firstOrNull { c -> c.id == groupChatId }
            // the chat type picks the channel card or the group settings
            val chatType = rememberChatType(app, groupChatId, groupChat?.type)
            // Only the exact type "channel" opens the channel card; any other known type opens the
            // group settings.
            when (chatType) {
                null -> Box(Modifier.fillMaxSize().background(Falcon.colors.surface))
                "channel" -> ChannelInfoScreen(
                    app = app,
                    chatId = groupChatId,
                    initial = groupChat,
                    myIdHint = groupListState.myId,
                    onBack = { nav.popBackStack() },
                    onLeft = {
                        groupListVm.refresh()
                        nav.popBackStack("main", false)
                    },
                    onChanged = { groupListVm.refresh() },
                    onOpenChat = {
                        backToChat(nav, groupChatId)
                    },
                    onOpenPost = { messageId ->
                        chatEntryFor(nav, groupChatId)?.let { entry ->
                            ViewModelProvider(entry, Factory(app, groupChatId))
                                .get(groupChatId, ChatViewModel::class.java)
                                .jumpTo(messageId)
                        }
                        backToChat(nav, groupChatId)
                    },
                    onOpenSettings = { nav.navigate(Routes.groupSettings(groupChatId)) },
                    onSharedMedia = { nav.navigate(Routes.shared(groupChatId)) },
                    onSearch = {
                        backToChat(nav, groupChatId)
                        nav.navigate(Routes.chatSearch(groupChatId))
                    },
                    onOpenEdit = { nav.navigate(Routes.channelEdit(groupChatId)) },
                    onOpenAdmins = { nav.navigate(Routes.channelAdmins(groupChatId)) },
                    onOpenStats = { nav.navigate(Routes.channelStats(groupChatId)) },
                    onOpenLinks = { nav.navigate(Routes.chatLinks(groupChatId)) },
                    onDeleted = {
                        groupListVm.refresh()
                        nav.popBackStack("main", false)
                    },
                    onOpenRequests = { nav.navigate(Routes.chatRequests(groupChatId)) },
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
                    onSharedMedia = { nav.navigate(Routes.shared(groupChatId)) },
                    onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                    onOpenBotRights = { botId ->
                        nav.navigate(Routes.botRights(groupChatId, botId, "edit"))
                    },
                    onOpenLinks = { nav.navigate(Routes.chatLinks(groupChatId)) },
                    onOpenRequests = { nav.navigate(Routes.chatRequests(groupChatId)) },
                )
            }
        }
        composable("group/{chatId}/settings") {
            // Group settings reached directly. Leaving pops to "main" after refreshing the shared
            // list, like the card above.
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
                onSharedMedia = { nav.navigate(Routes.shared(sid)) },
                onOpenProfile = { id -> nav.navigate(Routes.profile(id)) },
                onOpenBotRights = { botId ->
                    nav.navigate(Routes.botRights(sid, botId, "edit"))
                },
                onOpenLinks = { nav.navigate(Routes.chatLinks(sid)) },
                onOpenRequests = { nav.navigate(Routes.chatRequests(sid)) },
            )
        }
        composable("channel/{chatId}/reactions") {
            // Reactions start from the listed chat, or null when it is not in the list, and a save
            // refreshes the list.
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            ChannelReactionsScreen(
                app = app,
                chatId = sid,
                initial = chatListVm.state.collectAsState().value.chats
                    .firstOrNull { c -> c.id == sid },
                onBack = { nav.popBackStack() },
                onSaved = { chatListVm.refresh() },
            )
        }
        composable("channel/{chatId}/edit") {
            // Editing starts from the listed chat and the own id hint. Deleting refreshes the list
            // and pops back to "main".
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val chatState = chatListVm.state.collectAsState()
            val ch = chatState.value.chats.firstOrNull { c -> c.id == sid }
            ChannelEditScreen(
                app = app,
                chatId = sid,
                initial = ch,
                myIdHint = chatState.value.myId,
                onBack = { nav.popBackStack() },
                onChanged = { chatListVm.refresh() },
                onOpenType = { nav.navigate(Routes.channelType(sid)) },
                onOpenAdmins = { nav.navigate(Routes.channelAdmins(sid)) },
                onOpenSubscribers = { nav.navigate(Routes.channelStats(sid)) },
                onDeleted = {
                    chatListVm.refresh()
                    nav.popBackStack("main", false)
                },
                onOpenRequests = { nav.navigate(Routes.chatRequests(sid)) },
                onOpenReactions = { nav.navigate(Routes.channelReactions(sid)) },
            )
        }
        composable("channel/{chatId}/type") {
            // The channel name comes from the list and is empty when the chat is not listed.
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
            // Admins start from the listed chat and own id. Bot rights open in "edit" flow.
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val admsState = chatListVm.state.collectAsState()
            ChannelAdminsScreen(
                app = app,
                chatId = sid,
                initial = admsState.value.chats.firstOrNull { c -> c.id == sid },
                myIdHint = admsState.value.myId,
                onBack = { nav.popBackStack() },
                onOpenBotRights = { botId -> nav.navigate(Routes.botRights(sid, botId, "edit")) },
            )
        }
        composable("channel/{chatId}/stats") { channelStatsScreen(app, nav, this, it) }
        composable("chat/{chatId}/links") {
            // invite link manager
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val linksChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            val chatType = rememberChatType(app, sid, linksChat?.type)
            InviteLinksScreen(
                app, sid, chatType, linksChat?.name.orEmpty(), { nav.popBackStack() },
                onOpenLink = { inviteId -> nav.navigate(Routes.chatLink(sid, inviteId)) },
                onOpenAdmin = { userId -> nav.navigate(Routes.chatAdminLinks(sid, userId)) },
                onOpenRequests = { nav.navigate(Routes.chatRequests(sid)) },
            )
        }
        composable("chat/{chatId}/links/{inviteId}") {
            val sid = it.arguments?.getString("chatId").orEmpty()
            // Each path segment falls back to an empty string when missing.
            val inviteId = it.arguments?.getString("inviteId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val linkChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            val chatType = rememberChatType(app, sid, linkChat?.type)
            InviteLinkScreen(
                app = app,
                chatId = sid,
                inviteId = inviteId,
                kindHint = chatType,
                chatName = linkChat?.name.orEmpty(),
                onBack = { nav.popBackStack() },
                onOpenProfile = { userId -> nav.navigate(Routes.profile(userId)) },
                onOpenRequests = { id -> nav.navigate(Routes.chatRequests(sid, id)) },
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
                kindHint = chatType,
                chatName = linkChat?.name.orEmpty(),
                onBack = { nav.popBackStack() },
                onOpenLink = { inviteId -> nav.navigate(Routes.chatLink(sid, inviteId)) },
            )
        }
        // inviteId is an optional query argument with a null default, so the same route lists all
        // requests or those of one link.
        composable("chat/{chatId}/requests?invite={inviteId}", arguments = listOf(navArgument("inviteId") {
            type = NavType.StringType; nullable = true; defaultValue = null
        })) {
            val sid = it.arguments?.getString("chatId").orEmpty()
            val entry = nav.getBackStackEntry("main")
            val chatListVm: ChatListViewModel = viewModel(entry, factory = Factory(app))
            val reqChat = chatListVm.state.collectAsState().value.chats.firstOrNull { c -> c.id == sid }
            // A blank invite id is treated like a missing one.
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
            // Joining refreshes the list and pushes the chat while popping the preview
            // inclusively, so back from the chat skips the preview.
            ChannelPreviewScreen(
                app = app,
                chatId = it.arguments?.getString("chatId").orEmpty(),
                onBack = { nav.popBackStack() },
                onSubscribed = { id ->
                    chatListVm.refresh()
                    nav.navigate(Routes.chat(id)) { popUpTo("channel-preview/{chatId}") { inclusive = true } }
                },
            )
        }
        // place defaults to "group", while admin and param are nullable and stay null when the
        // link omits them.
        composable("bot-add/{botId}?place={place}&admin={admin}&param={param}",
            arguments = listOf(
                navArgument("place") { type = NavType.StringType; defaultValue = "group" },
                navArgument("admin") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("param") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            addBotToChatScreen(app, nav, this, it)
        }
        // flow defaults to "edit"; admin and param are optional in the same way as in bot-add.
        composable("bot-rights/{chatId}/{botId}?flow={flow}&admin={admin}&param={param}",
            arguments = listOf(
                navArgument("flow") { type = NavType.StringType; defaultValue = "edit" },
                navArgument("admin") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("param") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            botRightsScreen(app, nav, this, it)
        }
        composable("shared/{chatId}") {
            val cid = it.arguments?.getString("chatId").orEmpty()
            // A picked message jumps the chat below to it, then returns there.
            sharedMediaScreen(app, nav, { messageId ->
                chatEntryFor(nav, cid)?.let { entry ->
                    ViewModelProvider(entry, Factory(app, cid)).get(cid, ChatViewModel::class.java).jumpTo(messageId)
                }
                // The jump runs on the chat's own ViewModel only when that chat is the topmost
                // chat entry. backToChat then reveals it, or opens a fresh chat if it is not in
                // the stack.
                backToChat(nav, cid)
            }, this, it)
        }
        composable("archive") {
            // the archive shares the chat list VM of the main screen
            val arcEntry = nav.getBackStackEntry("main")
            val arcVm: ChatListViewModel = viewModel(arcEntry, factory = Factory(app))
            // Chats open with a plain push from the archive.
            ArchiveScreen(
                vm = arcVm,
                onOpenChat = { id -> nav.navigate(Routes.chat(id)) },
                onBack = { nav.popBackStack() },
            )
        }
        // search inside the chat below on the stack
        composable("chat-search/{chatId}") {
            val cid = it.arguments?.getString("chatId").orEmpty()
            // The search works on the chat entry below it. Without one, the route pops itself from
            // an effect, since popping during composition is not allowed.
            val chatEntry = runCatching { nav.getBackStackEntry("chat/{chatId}") }.getOrNull()
            if (chatEntry == null) {
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                // The same owner and key as the chat route give the same ChatViewModel instance,
                // so jumps made here move the chat screen below.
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
            val chatEntry = runCatching { nav.getBackStackEntry("chat/{chatId}") }.getOrNull()
            // Without a chat entry below, this route also pops itself from an effect.
            if (chatEntry == null) {
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                val vm: ChatViewModel = viewModel(chatEntry, key = cid, factory = Factory(app, cid))
                val chatState by vm.state.collectAsState()
                val items = chatState.chat?.pinnedMessages ?: emptyList()
                // canPin is true only when the chat and own id are both known and canPost allows
                // it; "== true" turns the null cases into false.
                val canPin = chatState.chat?.let { c -> chatState.myId?.let { id -> c.canPost(id) } } == true
                PinnedListSheet(items, chatState.myId, canPin,
                    onOpen = { m -> vm.jumpTo(m.id) },
                    onUnpin = { m -> vm.togglePin(m, true) },
                    onDismiss = { nav.popBackStack() })
            }
        }
        composable("new-call") {
            NewCallContent(
                app,
                emptyList(),
                { null },
                { },
                { peer ->
                    nav.popBackStack()
                    // The route is popped before the call starts, so the call UI appears over the
                    // screen below.
                    app.calls.call(peer)
                },
                { nav.popBackStack() }
            )
        }
        // Both route strings are registered with the same screen, so either one opens the
        // registered contacts.
        for (route in listOf("contacts/registered", "contacts")) composable(route) {
            RegisteredContactsScreen(
                app,
                { nav.popBackStack() },
                { nav.navigate("phone") }
            )
        }
        for (route in listOf("contacts/invite", "invite")) composable(route) {
            InviteContactsScreen(
                app,
                { nav.popBackStack() }
            )
        }
        for (route in listOf("new-chat/group", "groups/new/group")) composable(route,
            enterTransition = stepEnter,
            popExitTransition = stepExit) {
            // The group step opens with stepEnter and pops with stepExit, on top of the new-chat
            // sheet.
            NewGroupScreen(
                app,
                GroupKind.Group,
                { nav.popBackStack() },
                { id ->
                    // Leave the whole new-chat flow before opening the created chat.
                    nav.popBackStack("new-chat", inclusive = true)
                    nav.navigate(Routes.chat(id))
                }
            )
        }
        for (route in listOf("new-chat/channel", "groups/new/channel")) composable(route,
            enterTransition = stepEnter,
            popExitTransition = stepExit) {
            NewGroupScreen(
                app,
                GroupKind.Channel,
                { nav.popBackStack() },
                { id ->
                    nav.popBackStack("new-chat", inclusive = true)
                    // The created channel opens the same way, after the whole new-chat flow is
                    // popped.
                    nav.navigate(Routes.chat(id))
                }
            )
        }
        for (route in listOf("new-chat/book", "phonebook")) composable(route,
            enterTransition = sheetEnter,
            popExitTransition = sheetExit) {
            PhoneBookScreen(
                app,
                { nav.popBackStack() },
                { id ->
                    nav.popBackStack("new-chat", inclusive = true)
                    // A chat picked from the phone book also leaves the new-chat flow before
                    // opening.
                    nav.navigate(Routes.chat(id))
                },
                { nav.navigate("phone") }
            )
        }
        composable("devices") {
            DevicesScreen(
                app,
                { nav.popBackStack() }
            )
        }
        composable("accounts") {
            AccountsScreen(
                app,
                { nav.popBackStack() },
                onAccountSwitched
            )
        }
        composable("privacy") {
            PrivacyScreen(
                app,
                { nav.popBackStack() }
            )
        }
        composable("privacy/{key}") { entry ->
            PrivacyItemScreen(
                app,
                entry.arguments?.getString("key") ?: "",
                { nav.popBackStack() }
            )
        }
        // Routes.privacyExceptions writes always as "true" or "false".
        composable("privacy/{key}/exceptions/{always}") {
            org.lorvavex.app.ui.settings.ExceptionPickerScreen(
                it.arguments?.getString("key").orEmpty(),
                it.arguments?.getString("always") == "true",
            )
        }
        composable("away-deletion") { awayDeletionDestination(app, nav, it) }
        composable("data-settings") { dataSettingsDestination(app, nav, it) }
        composable("notifications") { notificationSettingsDestination(app, nav, it) }
        composable("notifications/{kind}") { notificationKindDestination(app, nav, it) }
        composable("notifications/{kind}/sound") { notificationSoundDestination(app, nav, it) }
        composable("night-mode") { nightModeDestination(app, nav, it) }
        composable("bubble-corners") { bubbleCornersDestination(app, nav, it) }
        composable("stickers-settings") { stickersSettingsDestination(app, nav, it) }
        composable("call-quality") { callQualityDestination(app, nav, it) }
        composable("call-connection") { callConnectionDestination(app, nav, it) }
        // These two settings screens take only a back callback.
        composable("energy") { EnergyScreen(onBack = { nav.popBackStack() }) }
        composable("app-icon") { AppIconScreen(onBack = { nav.popBackStack() }) }
        composable("storage") { storageDestination(app, nav, it) }
        composable("browser", content = ComposableSingletonsMainActivityKt.soonRouteSecond)
        composable("passcode", content = ComposableSingletonsMainActivityKt.soonRouteThird)
        composable("profile-stories") { profileStoriesDestination(app, nav, it) }
        composable("change-username") { changeUsernameDestination(app, nav, it) }
    }
}

// Content of the main tabs destination. Most callbacks open their route through tap();
// each one is remembered against the object it captures.
@Composable
private fun mainTabsContent(
    container: AppContainer,
    controller: NavHostController,
    onBack: () -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onInvite: (String) -> Unit,
)  {
    // onBack here receives the account-switch callback from Screens and is passed only to
    // rememberTabScreens.
    val tabScreens: TabScreens = rememberTabScreens(container, controller, onBack)
    // Each lambda is remembered against the object it captures, so MainTabs gets the same instance
    // on every recomposition until that object changes. onSignOut is keyed on container because it
    // calls container.signOut() and does not navigate. onOpenStory and onInvite are passed
    // through as given.
    MainTabs(
        app = container,
        onOpenChat = androidx.compose.runtime.remember(controller) {
            { id: String -> tap(controller, Routes.chat(id)) }
        },
        onOpenProfile = androidx.compose.runtime.remember(controller) {
            { id: String -> tap(controller, Routes.profile(id)) }
        },
        onNewChat = androidx.compose.runtime.remember(controller) { { tap(controller, "new-chat") } },
        onOpenStory = onOpenStory,
        onCreateStory = androidx.compose.runtime.remember(controller) { { tap(controller, "story-new") } },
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
        onInvite = onInvite,
        onNavigate = androidx.compose.runtime.remember(controller) {
            { route: String -> tap(controller, route) }
        },
        tabScreens = tabScreens
    )
}

/**
 * The new-chat sheet's callbacks navigate directly instead of through tap. Opening a chat pops the
 * sheet first, so the chat replaces it on the stack, while the group, channel and phone book steps
 * are pushed on top of the sheet.
 */
@Composable
private fun newChatContent(
    container: AppContainer, controller: NavHostController
) {
    // Each callback is remembered against the controller, so NewChatScreen gets stable instances
    // until the controller changes.
    NewChatScreen(
        container = container,
        onBack = androidx.compose.runtime.remember(controller) { { controller.popBackStack() } },
        onOpenChat = androidx.compose.runtime.remember(controller) { { id: String -> controller.popBackStack(); controller.navigate(Routes.chat(id)) } },
        onNewGroup = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/group") } },
        onNewChannel = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/channel") } },
        onPhoneBook = androidx.compose.runtime.remember(controller) { { controller.navigate("new-chat/book") } }
    )
}
