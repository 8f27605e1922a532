/*
 * Receives launch and new intents, turns their links, shared theme files and notification extras
 * into pending state flows, and hands those flows to the Compose root, which reads them.
 * MainActivity also keeps the app container's lock callback and UI-visibility flag in step with
 * its lifecycle, and mirrors the lock onto the window's secure flag. The top-level composables
 * below are navigation destination builders: each reads its route arguments from the back stack
 * entry, builds back and navigation callbacks on the NavHostController, and passes them to a
 * screen. rememberTabScreens registers the in-tab routes, whose screens push onto the tab context
 * instead of the navigation graph. The small State extensions at the end read or write a state's
 * value in one call.
 */
package org.lorvavex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.PostLinks
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.data.UserLinks
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconTheme
import org.lorvavex.app.design.backgroundFromLink
import org.lorvavex.app.design.themeFromLink
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.settings.StartupAppearance
import org.lorvavex.app.ui.update.AppUpdate
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.bots.manage.BotSettingsScreen
import org.lorvavex.app.ui.bots.manage.CreateBotScreen
import org.lorvavex.app.ui.bots.manage.MyBotsScreen
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.ui.bots.BotProfileScreen
import org.lorvavex.app.ui.profile.UserProfileScreen
import org.lorvavex.app.ui.settings.AppearanceScreen
import org.lorvavex.app.ui.settings.ChatBackgroundScreen
import org.lorvavex.app.ui.settings.LanguagePickerScreen
import androidx.compose.runtime.MutableState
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
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.bots.groups.AddBotToChatScreen
import org.lorvavex.app.ui.bots.groups.BotRightsScreen
import org.lorvavex.app.ui.chat.ForwardScreen
import org.lorvavex.app.ui.chat.SharedMediaScreen
import org.lorvavex.app.ui.chats.ChannelStatsScreen
import org.lorvavex.app.ui.profile.ContactCardScreen
import org.lorvavex.app.ui.settings.BirthdaysScreen
import org.lorvavex.app.ui.contacts.InviteContactsScreen
import org.lorvavex.app.ui.contacts.RegisteredContactsScreen
import org.lorvavex.app.ui.settings.AccountsScreen
import org.lorvavex.app.ui.settings.DevicesScreen
import org.lorvavex.app.ui.settings.PrivacyItemScreen
import org.lorvavex.app.ui.settings.PrivacyScreen
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import org.lorvavex.app.ui.Factory
import org.lorvavex.app.ui.chats.ArchiveScreen
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.TabContext
import androidx.compose.ui.unit.dp
import org.lorvavex.app.ui.common.tabScreens
import org.lorvavex.app.ui.common.TabScreens
import org.lorvavex.app.ui.miniapp.MiniAppPermissionsScreen
import org.lorvavex.app.ui.miniapp.MiniAppsListScreen
import org.lorvavex.app.ui.settings.AppIconScreen
import org.lorvavex.app.ui.settings.BubbleCornersScreen
import org.lorvavex.app.ui.settings.CallConnectionScreen
import org.lorvavex.app.ui.settings.CallQualityScreen
import org.lorvavex.app.ui.settings.ChangeUsernameScreen
import org.lorvavex.app.ui.settings.DataSettingsScreen
import org.lorvavex.app.ui.settings.NightModeScreen
import org.lorvavex.app.ui.settings.NotificationKindScreen
import org.lorvavex.app.ui.settings.NotificationSettingsScreen
import org.lorvavex.app.ui.settings.NotificationSoundScreen
import org.lorvavex.app.ui.settings.AwayDeletionScreen
import org.lorvavex.app.ui.settings.ProfileStoriesScreen
import org.lorvavex.app.ui.settings.StickersSettingsScreen
import org.lorvavex.app.ui.settings.StorageScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.ui.chat.ChatState
import org.lorvavex.app.ui.chats.ChatListState
import org.lorvavex.app.ui.common.SoonScreen
import org.lorvavex.app.ui.common.TabArgs

/**
 * Hosts the Compose tree and routes incoming links and notification taps
 * to it.
 */
class MainActivity : FragmentActivity() {

    /**
     * Reads the Application on every access and casts it, so the activity only works when the
     * app's Application class is FalconApp; any other class throws ClassCastException here.
     */
    private val falcon get() = application as FalconApp

    /** Invite code from an incoming link, handed to the root UI. */
    private val pendingInvite = MutableStateFlow<String?>(null)
    /**
     * Chat id from a notification tap; set only after any post id has been written to pendingPost,
     * so the post is already there when a collector sees the new chat.
     */
    private val pendingChat = MutableStateFlow<String?>(null)
    /** Post id from a notification tap, opened together with [pendingChat]. */
    private val pendingPost = MutableStateFlow<String?>(null)
    /**
     * A theme waiting for the UI, filled from a theme link or from a shared JSON theme file; the
     * file wins when an intent carries both, since it is parsed later in take.
     */
    private val pendingTheme = MutableStateFlow<CustomTheme?>(null)

    /**
     * setIntent replaces the stored intent, so a later getIntent, including the one onCreate reads
     * after recreation, returns this intent and not the first launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
    }

    /**
     * Runs every link parser on the same data string; a link that none of them match changes
     * nothing. The group-call action returns before the notification extras are read, so such an
     * intent never opens a chat.
     */
    private fun take(intent: Intent?) {
        if (intent == null) return
        // A task relaunched from Recents redelivers its original intent with this flag; skipping
        // it keeps an old link or notification from opening again.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        inviteCode(intent)?.let { pendingInvite.value = it }
        takeLook(intent.data?.toString())
        // A shared theme file.
        if (intent.type == "application/json") intent.data?.let { runCatching { contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
            ?.let { CustomTheme.fromFileBytes(it) }?.let { pendingTheme.value = it }
        // A shared user link.
        UserLinks.parse(intent.data?.toString())?.let { UserLinks.open(it) }
        // A shared sticker pack link.
        StickerLinks.slug(intent.data?.toString())?.let { StickerLinks.open(it) }
        // A shared post link.
        PostLinks.parse(intent.data?.toString())?.let { PostLinks.open(it) }
        // A join-post link is kept until it is used; an invite link clears
        // one kept from before.
        PostLinks.pendingJoinPost = PostLinks.joinPost(intent.data?.toString())
            ?: PostLinks.pendingJoinPost.takeIf { inviteCode(intent) == null }
        // Expands the group call and stops here, after the link handling above has already run for
        // this intent.
        if (intent.action == ACTION_OPEN_GROUP_CALL) {
            falcon.container.groupCalls.expand()
            return
        }
        // Notification tap: open the chat, optionally at a post.
        val chatId = intent.getStringExtra("chatId")?.takeIf { it.isNotBlank() }
        // A blank or missing chatId extra leaves pendingChat, pendingPost and the join-request
        // list untouched.
        if (chatId != null) {
            // Written on every chat tap, so a tap without a postId clears a post left from an
            // earlier tap.
            pendingPost.value = intent.getStringExtra("postId")?.takeIf { it.isNotBlank() }
            // A join-request push lands on the list of pending requests
            // of the same chat; everything else opens the chat normally.
            JoinRequestCounters.pushedList.value = chatId.takeIf {
                // Any other kind, or no kind, writes null, which clears a list left from an
                // earlier join-request tap.
                intent.getStringExtra("kind") == "join_requests"
            }
            // Set last, after pendingPost and the join-request list, so both are in place when the
            // chat id is seen.
            pendingChat.value = chatId
        }
    }

    /** A shared theme link is handed to the UI; a shared background link
     *  is applied at once. */
    private fun takeLook(link: String?) {
        // A theme link returns here, so the same link is never also tried as a background link.
        themeFromLink(link)?.let { pendingTheme.value = it; return }

        backgroundFromLink(link)?.let { wallpaper ->
            val notice = getString(R.string.notice_background_applied)
            // The coroutine belongs to lifecycleScope, so it is cancelled with the activity; if
            // that happens before setCustomBackground finishes, the notice is not shown.
            lifecycleScope.launch {
                falcon.container.preferences.setCustomBackground(wallpaper)
                Notices.show(notice)
            }
        }
    }

    /** An invite code from a vortex://join deep link or a /j/CODE web
     *  link, handed to the root navigation. */
    private fun inviteCode(intent: Intent?): String? {
        // An intent with no data yields no code.
        val uri = intent?.data ?: return null
        // For the web form, pathSegments of /j/ABC is ["j", "ABC"], giving "ABC"; /j alone gives
        // null from getOrNull(1). For the custom scheme, the first path segment after the join
        // host is the code.
        val code = when {
            uri.scheme == "vortex" && uri.host == "join" ->
                uri.pathSegments.firstOrNull()
            uri.host == "links.example" ->
                if (uri.pathSegments.firstOrNull() == "j")
                    uri.pathSegments.getOrNull(1) else null
            else -> null
        }
        // A blank code, such as one made only of spaces, is treated as no code, so callers see
        // null.
        return code?.takeIf { it.isNotBlank() }
    }

    /**
     * Wrapping the base context here means every resource the activity reads, including strings
     * from getString, comes from the locale AppLocale chooses.
     */
    override fun attachBaseContext(newBase: Context) {
        // Apply the per-app locale before any activity resource is read.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    /**
     * Window styling is set up before super.onCreate; the incoming intent is handled only on a
     * fresh start, because on recreation it was already handled and only the saved sticker state
     * is restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark, transparent system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        StartupAppearance.applyToWindow(this)
        super.onCreate(savedInstanceState)
        // Read once; the container is reached through falcon, so it requires the FalconApp cast
        // above.
        val app = falcon.container
        // Lock confirmation handed to the container while this activity is resumed.
        confirm = { subtitle, done -> prompt(subtitle, { done(true) }, { done(false) }) }
        // savedInstanceState is null only on a fresh start; on recreation the sticker link state
        // saved in onSaveInstanceState is passed back to StickerLinks along with the current
        // intent's data.
        if (savedInstanceState == null) take(intent)
        else StickerLinks.onCreate(
            true,
            savedInstanceState.getString("stickers.pending"),
            intent?.data?.toString(),
        ).let { StickerLinks.restore(it) }

        // Launch extras for a mocked phone and the avatar self-test.
        if (savedInstanceState == null) {
            // Launch extras are read only on a fresh start, so a recreated activity does not run
            // them twice.
            intent?.getStringExtra("phone1")?.let { org.lorvavex.app.data.PhoneMock.fromLaunch(this, it) }
            intent?.getStringExtra("theme")
        }
        // The self-test runs in lifecycleScope and stops if the activity is destroyed.
        if (savedInstanceState == null && intent?.getBooleanExtra("avatarSelfTest", false) == true) {
            lifecycleScope.launch { org.lorvavex.app.media.AvatarRender.selfTest(this@MainActivity) }
        }

        // Both watchers start before setContent and run in lifecycleScope for the life of the
        // activity.
        watchLockForWindow()
        watchVisibility()

        setContent {
            // The theme reads straight from preferences: a change in
            // Settings recolors the tree in place.
            val appearance by app.preferences.effectiveAppearance
                .collectAsState(initial = Appearance.Dark)
            // FalconTheme wraps Root, so Falcon.colors inside Surface reads the colors of the
            // current appearance.
            FalconTheme(appearance = appearance) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Falcon.colors.surface,
                ) {
                    // The four pending flows are passed, not their values, so Root sees every
                    // later write made by take and takeLook.
                    Root(
                        activity = this,
                        falcon = falcon,
                        pendingInvite = pendingInvite,
                        pendingChat = pendingChat,
                        pendingTheme = pendingTheme,
                        pendingPost = pendingPost,
                    )
                }
            }
        }
    }

    /** Lock confirmation: shows the lock prompt with the given subtitle and
     *  reports whether it succeeded. */
    private var confirm: ((Int, (Boolean) -> Unit) -> Unit)? = null

    /**
     * Registered on each resume, so the container's lock prompt goes to whichever activity was
     * resumed most recently.
     */
    override fun onResume() {
        super.onResume()
        // confirm is set in onCreate, which always runs before onResume, so this never publishes
        // null.
        falcon.container.lockConfirm = confirm
    }

    /**
     * The pending sticker state is saved under the same key that onCreate reads back; when
     * stateToSave returns null nothing is written and onCreate gets null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StickerLinks.stateToSave()?.let { outState.putString("stickers.pending", it) }
    }

    /**
     * Clears the callback only if it is still this instance's lambda; a newer activity that
     * registered its own in onResume keeps it. The check compares lambda references.
     */
    override fun onDestroy() {
        val app = falcon.container
        // Without this check, destroying an old instance after a new one had resumed would leave
        // the container with no lock callback.
        if (app.lockConfirm == confirm) app.lockConfirm = null
        super.onDestroy()
    }

    /**
     * Publishes whether the UI is visible: true only while resumed,
     * unlocked, with no call or group call and no required update.
     */
    private fun watchVisibility() {
        // Visibility is written only after falcon.ready completes; until then uiVisible keeps
        // whatever value it already had.
        val app = falcon.container
        lifecycleScope.launch {
            falcon.ready.await()
            // Recomputed whenever any of the five sources emits. For example, resumed, unlocked
            // and idle calls gives true; an incoming call turns it false even though the activity
            // stays resumed.
            combine(
                lifecycle.currentStateFlow,
                app.lock.locked,
                app.calls.state,
                app.groupCalls.state,
                falcon.updates.state,
            ) { state, locked, call, group, update ->
                state.isAtLeast(Lifecycle.State.RESUMED) &&
                    !locked &&
                    call is CallState.Idle &&
                    group is GroupCallState.Idle &&
                    update !is AppUpdate.State.Required
            }
                .distinctUntilChanged()
                .collect { app.uiVisible.value = it }
        }
    }

    // ── app lock ───────────────────────────────────────────────────────

    /** Shows the lock prompt; cancels at once when the activity is not
     *  resumed. */
    private fun prompt(
        subtitle: Int = R.string.lock_prompt_subtitle,
        onSuccess: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // When not resumed, onCancel runs at once on the caller's thread; a confirm caller
        // therefore gets done(false) without any prompt being shown.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onCancel()
            return
        }
        // The lock prompt receives this activity, the subtitle resource id and both callbacks
        // unchanged.
        falcon.container.lock.prompt(this, subtitle, onSuccess, onCancel)
    }

    /** Prompts again; success unlocks. */
    fun unlock() {
        // Cancelling does nothing, so the app stays locked until a later prompt succeeds.
        val lock = falcon.container.lock
        prompt(
            onSuccess = { lock.unlocked() },
            onCancel = {},
        )
    }

    /** Sign out from the lock screen, disabling the lock first. */
    fun signOutFromLock() {
        // Runs on the container's scope instead of lifecycleScope; the lock is turned off before
        // signOut is called, in that order.
        val app = falcon.container
        app.scope.launch {
            app.lock.setEnabled(false)
            app.signOut()
        }
    }

    /**
     * Mirrors the app lock onto the window: FLAG_SECURE and, from API 33,
     * the recents screenshot.
     */
    private fun watchLockForWindow() {
        val lock = falcon.container.lock
        lifecycleScope.launch {
            // Pair lets the two flags be read together in one collector; a new pair arrives
            // whenever either flag changes.
            combine(lock.enabled, lock.locked, ::Pair).collect { (enabled, locked) ->
                // From API 33 the block follows the locked state only; before
                // that it also stays on while the lock is enabled.
                val secure = if (android.os.Build.VERSION.SDK_INT >= 33) locked else enabled || locked
                // FLAG_SECURE blocks screenshots and keeps window content off non-secure displays
                // while set.
                if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // From API 33 the Recents preview follows the enabled setting rather than the
                // locked state, so an enabled lock always hides the preview.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    setRecentsScreenshotEnabled(!enabled)
                }
            }
        }
    }

    companion object {
        /**
         * Matched against intent.action in take; an intent with this action expands the group
         * call.
         */
        const val ACTION_OPEN_GROUP_CALL = "org.lorvavex.app.OPEN_GROUP_CALL"
    }
}

/**
 * A missing botId argument becomes an empty string, which is passed on to BotSettingsScreen.
 */
@Composable
internal fun AnimatedContentScope.botSettingsDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Uses the elvis operator, so both a missing argument bundle and a missing key give "".
    val botId = entry.arguments?.getString("botId") ?: ""
    BotSettingsScreen(
        app                    = container,
        botId                  = botId,
        onBack                 = { controller.popBackStack() },
        onOpenChat             = { id -> navigateToChat(scope, controller, id) },
        modifier               = Modifier.systemBarsPadding(),
    )
}

internal fun AnimatedContentScope.navigateToChat(
    scope: AnimatedContentScope,
    controller: NavHostController,
    id: String,
) {
    // Any exception thrown by navigate, for example for a route that is not in the graph, is
    // caught and dropped, so the tap does nothing.
    runCatching {
        // popUpTo("main") without inclusive pops everything above the main entry before the chat
        // is pushed, so back from the chat returns to main.
        controller.navigate(Routes.chat(id)) {
            popUpTo("main")
        }
    }
}

// ── My Bots destination ──────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.myBotsDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Creating a bot and opening an existing one both go through the helpers below, which drop
    // navigation exceptions.
    MyBotsScreen(
        app            = container,
        onBack         = { controller.popBackStack() },
        onCreate       = { navigateToNewBot(scope, controller) },
        onOpenBot      = { id -> navigateToBotManage(scope, controller, id) },
        modifier       = Modifier.systemBarsPadding(),
    )
}

internal fun AnimatedContentScope.navigateToNewBot(scope: AnimatedContentScope, controller: NavHostController) {
    // A thrown navigation exception is dropped and the current screen stays.
    runCatching { controller.navigate("nest/my-bots/new") }
}

internal fun AnimatedContentScope.navigateToBotManage(
    scope: AnimatedContentScope,
    controller: NavHostController,
    id: String,
) {
    // Pushes the manage route on top of the current entry; no entry is popped.
    runCatching { controller.navigate(Routes.botManage(id)) }
}

// ── Create Bot destination ───────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.createBotDestination(
    container: AppContainer,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // On creation the create entry is popped before the manage route is pushed, so back from the
    // new bot's manage screen skips the finished create form.
    CreateBotScreen(
        app          = container,
        onBack       = { controller.popBackStack() },
        onOpenBot    = { id ->
            // Replace create screen with manage screen when bot is created
            controller.popBackStack()
            runCatching { controller.navigate(Routes.botManage(id)) }
        },
        modifier     = Modifier.systemBarsPadding(),
    )
}

// Composable destinations for the user and bot profile screens, the appearance
// and picker screens, and the small helpers they use.

@Composable
internal fun userOrBotScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing userId becomes an empty string, which is also the key for the remembered state
    // below.
    val userId = entry.arguments?.getString("userId").orEmpty()

    // Collected as Compose state, so turning bot support on or off recomposes this destination and
    // can switch between the two screens.
    val botsEnabled = BotsSupport.enabled.collectAsState()
    // Keyed on userId, so opening another profile in the same entry recomputes the kind and resets
    // the prompt flag.
    var isBot by remember(userId) { mutableStateOf(BotsSupport.kindOf(userId) == "bot") }
    // Set to true only by onUnmarkBot; it then keeps the user screen showing even while isBot is
    // true.
    var botPromptShown by remember(userId) { mutableStateOf(false) }

    // Chooses the user screen unless bot support is on, the id is known as a bot and the user has
    // not declined the bot view. For example, bots on, kind "bot", not declined gives
    // BotProfileScreen.
    if (!botsEnabled.value || !isBot || botPromptShown) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Pops the profile before opening the chat, so back from the chat skips the profile.
        val onMessage: (String) -> Unit = { target ->
            navController.popBackStack()
            navController.navigate(Routes.chat(target))
        }
        val onMediaClick: (String, String) -> Unit = { chatId, sharedMemberKey ->
            navController.navigate(Routes.card(chatId, sharedMemberKey))
        }
        // Stores the kind in BotsSupport and switches this entry to the bot screen; after the user
        // has declined once in this composition it does nothing.
        val onMarkBot: () -> Unit = {
            if (!botPromptShown) {
                BotsSupport.remember(userId, "bot")
                isBot = true
            }
        }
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
        // Changes only local state; it does not touch BotsSupport.
        val onUnmarkBot: () -> Unit = {
            botPromptShown = true
            isBot = false
        }
        // Pops the bot profile, then checks whether the entry now on top is the chat route for the
        // same target. For example, opened from chat "a" with target "a", the chat is reused and
        // only the search screen is pushed on it.
        val onBotChat: (String) -> Unit = { target ->
            navController.popBackStack()
            val existing = navController.currentBackStackEntry
            val alreadyOpen = existing?.destination?.route == "chat/{chatId}" &&
                existing.arguments?.getString("chatId") == target
            if (!alreadyOpen) navController.navigate(Routes.chat(target))
            navController.navigate(Routes.chatSearch(target))
        }
        // Goes to the bot manage route with the bot's id.
        val onAddToGroup: (String) -> Unit = { boid ->
            navController.navigate(Routes.botManage(boid))
        }
        // Passes the bot id and the chosen type string to the add-bot route.
        val onAddToChannel: (String, String) -> Unit = { boid, type ->
            navController.navigate(Routes.botAdd(boid, type))
        }
        val onMyBots: () -> Unit = {
            runCatching { navController.navigate("nest/my-bots") }
        }
        BotProfileScreen(
            app = container,
            botId = userId,
            onBack = onBack,
            onOpenChat = onMessage,
            onNotBot = onUnmarkBot,
            onSearchInChat = onBotChat,
            onManageBot = onAddToGroup,
            onAddToChat = onAddToChannel,
            onOpenMyBots = onMyBots,
        )
    }
}

@Composable
internal fun appearanceScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    // These three routes are navigation graph routes here, not tab pushes.
    val onNightMode: () -> Unit = { navController.navigate("night-mode") }
    val onBubbleCorners: () -> Unit = { navController.navigate("bubble-corners") }
    val onAppIcon: () -> Unit = { navController.navigate("app-icon") }
    // Outside the tabs (opened from Chat background), the screen's own links go through this graph.
    val tab = TabContext(0.dp, 0, {}, {}, {}, navigate = { navController.navigate(it) })
    CompositionLocalProvider(LocalTabContext provides tab) {
        AppearanceScreen(
            container, onBack,
            onOpenNightMode = onNightMode,
            onOpenBubbleStyle = onBubbleCorners,
            onOpenAppIcon = onAppIcon,
        )
    }
}

@Composable
internal fun languagePickerScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    // Back pops the navigation stack; no other navigation is wired.
    LanguagePickerScreen(
        container = container,
        onBack = onBack,
    )
}

@Composable
internal fun chatBackgroundScreen(
    container: AppContainer,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    // Appearance is pushed on top of this screen, so back from it returns here.
    ChatBackgroundScreen(
        container = container,
        onBack = onBack,
        onOpenAppearance = { navController.navigate("appearance") },
    )
}

// ── Route contents for the settings, story and search destinations ──

@Composable
internal fun AnimatedContentScope.EditProfileRoute(container: AppContainer, controller: NavHostController) {
    // The second callback pushes the change-username route on top of the edit screen.
    EditProfileScreen(
        container,
        { controller.popBackStack() },
        { controller.navigate("change-username") },
    )
}

@Composable
internal fun AnimatedContentScope.PhoneRoute(container: AppContainer, controller: NavHostController) {
    PhoneScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.TwoFactorRoute(container: AppContainer, controller: NavHostController) {
    TwoFactorScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.ChangePasswordRoute(container: AppContainer, controller: NavHostController) {
    ChangePasswordScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.DeleteAccountRoute(container: AppContainer, controller: NavHostController) {
    // Both callbacks pop one entry and nothing more.
    DeleteAccountScreen(
        container,
        { controller.popBackStack() },
        { controller.popBackStack() },
    )
}

@Composable
internal fun AnimatedContentScope.BirthdayRoute(container: AppContainer, controller: NavHostController) {
    BirthdayScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.FoldersRoute(container: AppContainer, controller: NavHostController) {
    FoldersScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.ServerRoute(container: AppContainer, controller: NavHostController) {
    ServerScreen(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.BlockedRoute(container: AppContainer, controller: NavHostController) {
    BlockedScreen(container, { controller.popBackStack() })
}

/// Reads the chat held by a remembered chat state.
internal fun currentChat(state: MutableState<Chat>): Chat = state.value

/// Opens the bot list; navigation failures are swallowed.
internal fun AnimatedContentScope.openMyBots(controller: NavHostController) {
    // A thrown navigation exception is caught and dropped.
    runCatching {
        controller.navigate("nest/my-bots")
    }
}

@Composable
internal fun AnimatedContentScope.StoryCreateRoute(container: AppContainer, controller: NavHostController) {
    StoryCreateFlow(container, { controller.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.MessageSearchRoute(container: AppContainer, controller: NavHostController) {
    // The second callback receives the chosen chat id.
    MessageSearchScreen(
        container,
        { controller.popBackStack() },
        { id: String ->
            // Replace the search screen with the chosen chat.
            controller.popBackStack()
            // Runs after the pop, so the chat takes the search screen's place on the stack.
            controller.navigate(Routes.chat(id))
        },
    )
}

/// Opens a chat from global search and drops the search screen from the back stack.
internal fun AnimatedContentScope.openChatFromGlobalSearch(
    model: ChatListViewModel,
    controller: NavHostController,
    id: String,
) {
    // The view model is told about the chat before navigation, and stays told even if navigate
    // throws.
    model.setOpenChat(id)
    runCatching {
        // inclusive = true pops the global-search entry itself and everything above it before the
        // chat is pushed.
        controller.navigate(Routes.chat(id)) {
            popUpTo("global-search") {
                inclusive = true
            }
        }
    }
}

/// Opens a channel preview from global search; navigation failures are swallowed.
internal fun AnimatedContentScope.openChannelPreview(controller: NavHostController, id: String) {
    runCatching {
        // The preview is pushed on top; the search screen stays below it.
        controller.navigate(Routes.channelPreview(id))
    }
}

// Navigation callbacks and destination builders for the profile, chat, bot and
// settings screens.
internal fun navigateToProfile(
            scope: AnimatedContentScope,
            controller: NavHostController,
            targetId: String,
        ) {
            // Seed the local name cache with the target before opening its profile.
            BotsSupport.remember(targetId, "bot")
            // BotsSupport records the id with kind "bot" before navigating; userOrBotScreen reads
            // BotsSupport.kindOf for the same id when it picks a screen.
            runCatching { controller.navigate(Routes.profile(targetId)) }
        }

        fun navigateToMyBots(
            scope: AnimatedContentScope,
            controller: NavHostController,
        ) {
            // Navigation exceptions are caught and dropped.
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
            // The provider is called on every composition, so the screen follows the current
            // message.
            val message = messageProvider()
            // With no message, nothing is drawn and the entry pops itself once from a
            // LaunchedEffect keyed on Unit.
            if (message == null) {
                // No message to forward: leave this screen instead of showing it.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    // The plain pop runs only if the call to pop back to the context-list route
                    // throws.
                    runCatching { controller.popBackStack("context-list", inclusive = false) }
                        .onFailure { runCatching { controller.popBackStack() } }
                }
                return
            }
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            // Clears the held message first, then replaces this screen with the target chat;
            // remembered per callback and controller.
            val onForwarded: (String) -> Unit =
                androidx.compose.runtime.remember(onClearMessage, controller) {
                    { toChatId ->
                        onClearMessage(null)
                        controller.popBackStack()
                        controller.navigate(Routes.chat(toChatId))
                    }
                }
            // onDone pops first and clears the message afterwards, the reverse of the order used
            // by onForwarded.
            ForwardScreen(
                app = container,
                message = message,
                onBack = onBack,
                onDone = { controller.popBackStack(); onClearMessage(null) },
                onOpenChat = onForwarded,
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
            // The profile is pushed on top of the birthdays list.
            val onOpenProfile: (String) -> Unit =
                androidx.compose.runtime.remember(controller) {
                    { userId -> controller.navigate(Routes.profile(userId)) }
                }
            BirthdaysScreen(app = container, onBack = onBack, onOpenProfile = onOpenProfile)
        }

@Composable
        fun contactCardScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // Both arguments default to an empty string; the name is passed to the screen as
            // serverName.
            val userId = backStackEntry.arguments?.getString("userId") ?: ""
            val name = backStackEntry.arguments?.getString("name") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            ContactCardScreen(app = container, userId = userId, serverName = name, onBack = onBack)
        }

@Composable
        fun channelStatsScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // A missing chatId becomes an empty string.
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            ChannelStatsScreen(app = container, chatId = chatId, onBack = onBack)
        }

@Composable
        fun addBotToChatScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // botId and place default to an empty string; admin and param stay null when absent
            // and are passed on as null.
            val botId = backStackEntry.arguments?.getString("botId") ?: ""
            val admin = backStackEntry.arguments?.getString("admin")
            val param = backStackEntry.arguments?.getString("param")
            val place = backStackEntry.arguments?.getString("place") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            // Remembered against botId, admin and param as well, so a changed argument gives a new
            // lambda that passes the new values to the rights route with the "add" flow.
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
                        // Pushes the chooser route and then the chosen kind on top of it, so back
                        // from the new channel or group form returns to the chooser. Any value
                        // other than "channel" gives the group route.
                        controller.navigate(if (channelOrGroup == "channel") "new-chat/channel" else "new-chat/group")
                    }
                }
            AddBotToChatScreen(
                app = container,
                botId = botId,
                startPlace = place,
                onBack = onBack,
                onPick = onChosenPlace,
                onCreate = onCreateNew,
            )
        }

@Composable
        fun botRightsScreen(
            container: AppContainer,
            controller: NavHostController,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // flow defaults to an empty string, which takes the plain-pop branch of onDone.
            val flow = backStackEntry.arguments?.getString("flow") ?: ""
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val botId = backStackEntry.arguments?.getString("botId") ?: ""
            val admin = backStackEntry.arguments?.getString("admin")
            val param = backStackEntry.arguments?.getString("param")
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            // For the "add" flow, pops back through the add-bot route inclusive, removing the
            // picker and this screen, then opens the chat only when rights were granted. For
            // example, flow "add" with granted false returns to the screen before the add flow and
            // opens nothing.
            val onDone: (String, Boolean) -> Unit =
                androidx.compose.runtime.remember(flow, controller) {
                    { id, granted ->
                        if (flow == "add") {
                            // Drop the add-bot flow from the stack, then open the chat if requested.
                            controller.popBackStack("bot-add/{botId}?place={place}&admin={admin}&param={param}", inclusive = true)
                            if (granted) controller.navigate(Routes.chat(id))
                        } else {
                            controller.popBackStack()
                        }
                    }
                }
            // Records the name with kind "bot" before pushing its profile, the same order
            // navigateToProfile uses.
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
            onOpenMessage: (String) -> Unit,
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
        ) {
            // A missing chatId becomes an empty string; opening a message is left to the caller's
            // onOpenMessage.
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            val onBack: () -> Unit =
                androidx.compose.runtime.remember(controller) { { controller.popBackStack() } }
            SharedMediaScreen(container = container, chatId = chatId, onBack = onBack, onOpenMessage = onOpenMessage)
        }


// This part of the file holds the navigation destination builders for the settings screens.
// Each builder supplies a back action that pops the back stack, and passes it to its screen.

@Composable
internal fun AnimatedContentScope.awayDeletionDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.AwayDeletionScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.dataSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.DataSettingsScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.notificationSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.NotificationSettingsScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.notificationKindDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
): Unit {
    // A missing kind becomes an empty string, which is passed to the screen.
    val kind = entry.arguments?.getString("kind") ?: ""
    return org.lorvavex.app.ui.settings.NotificationKindScreen(container, kind, { nav.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.notificationSoundDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
): Unit {
    // Same kind argument as the kind screen, with the same empty-string default.
    val kind = entry.arguments?.getString("kind") ?: ""
    return org.lorvavex.app.ui.settings.NotificationSoundScreen(container, kind, { nav.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.nightModeDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.NightModeScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.bubbleCornersDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.BubbleCornersScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.stickersSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.StickersSettingsScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.callQualityDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.CallQualityScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.callConnectionDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.CallConnectionScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.storageDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.StorageScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.profileStoriesDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.ProfileStoriesScreen(container, { nav.popBackStack() })

@Composable
internal fun AnimatedContentScope.changeUsernameDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.ChangeUsernameScreen(container, { nav.popBackStack() })

/**
 * The tab screen set is built once per container and controller; rememberUpdatedState lets it call
 * the latest onAccountSwitched without being rebuilt.
 */
@Composable
internal fun rememberTabScreens(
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
                ArchiveScreen(vm, onOpenChat = remember(controller) { { id -> tap(controller, Routes.chat(id)) } }, onBack = onBack)
            }
            screen("contacts/registered") { _, onBack ->
                val tab = LocalTabContext.current
                // The phone screen is pushed inside the tab, not on the navigation graph.
                RegisteredContactsScreen(container, onBack, onPhone = remember(tab) { { tab.push("phone") } })
            }
            screen("contacts/invite") { _, onBack -> InviteContactsScreen(container, onBack) }
            screen("devices") { _, onBack -> DevicesScreen(container, onBack) }
            screen("privacy") { _, onBack -> PrivacyScreen(container, onBack) }
            screen("privacy/{key}") { it, onBack -> PrivacyItemScreen(container, it["key"], onBack) }
            screen("mini-apps") { _, onBack ->
                val tab = LocalTabContext.current
                // The list is pushed onto the tab over the permissions screen.
                MiniAppPermissionsScreen(container, onBack, onOpenList = remember(tab) { { tab.push("mini-apps/list") } })
            }
            screen("mini-apps/list") { _, onBack -> MiniAppsListScreen(container, onBack) }
            screen("away-deletion") { _, onBack -> AwayDeletionScreen(container, onBack) }
            screen("storage") { _, onBack -> StorageScreen(container, onBack) }
            screen("profile-stories") { _, onBack -> ProfileStoriesScreen(container, onBack) }
            screen("phone") { _, onBack -> PhoneScreen(container, onBack) }
            screen("blocked") { _, onBack -> BlockedScreen(container, onBack) }
            screen("language") { _, onBack -> LanguagePickerScreen(container, onBack) }
            // Inside the tabs, the three sub-screens are tab pushes; the graph destination above
            // uses graph routes for the same links.
            screen("appearance") { _, onBack ->
                val tab = LocalTabContext.current
                AppearanceScreen(
                    container, onBack,
                    onOpenNightMode = remember(tab) { { tab.push("night-mode") } },
                    onOpenBubbleStyle = remember(tab) { { tab.push("bubble-corners") } },
                    onOpenAppIcon = remember(tab) { { tab.push("app-icon") } },
                )
            }
            screen("edit-profile") { _, onBack ->
                val tab = LocalTabContext.current
                // Pushes change-username inside the tab.
                EditProfileScreen(container, onBack, onOpenUsername = remember(tab) { { tab.push("change-username") } })
            }
            screen("change-username") { _, onBack -> ChangeUsernameScreen(container, onBack) }
            screen("notifications") { _, onBack -> NotificationSettingsScreen(container, onBack) }
            // The kind parameter comes from the tab route template and is passed to the screen.
            screen("notifications/{kind}") { it, onBack -> NotificationKindScreen(container, it["kind"], onBack) }
            screen("notifications/{kind}/sound") { it, onBack -> NotificationSoundScreen(container, it["kind"], onBack) }
            screen("data-settings") { _, onBack -> DataSettingsScreen(container, onBack) }
            screen("stickers-settings") { _, onBack -> StickersSettingsScreen(container, onBack) }
            screen("call-quality") { _, onBack -> CallQualityScreen(container, onBack) }
            screen("call-connection") { _, onBack -> CallConnectionScreen(container, onBack) }
            screen("energy", content = ComposableSingletonsMainActivityKt.energyScreen)
            // The accounts screen receives the state that holds the current onAccountSwitched, not
            // a copy of the lambda.
            screen("accounts") { tabArgs, onBack -> AccountsTabContent(container, accountSwitched, tabArgs, onBack) }
            screen("night-mode") { _, onBack -> NightModeScreen(container, onBack) }
            screen("bubble-corners") { _, onBack -> BubbleCornersScreen(container, onBack) }
            screen("app-icon", content = ComposableSingletonsMainActivityKt.appIcon)
            screen("my-bots") { _, onBack ->
                val tab = LocalTabContext.current
                // Both creating and opening a bot stay inside the tab.
                MyBotsScreen(
                    container, onBack,
                    onCreate = remember(tab) { { tab.push("my-bots/new") } },
                    onOpenBot = remember(tab) { { id -> tab.push(Routes.myBot(id)) } },
                )
            }
            // onBack runs before the push, so the create screen is left first and back from the
            // new bot returns to the list.
            screen("my-bots/new") { _, onBack ->
                val tab = LocalTabContext.current
                // Leaves the creation screen before opening the new bot.
                CreateBotScreen(container, onBack, onOpenBot = remember(tab, onBack) {
                    { id -> onBack(); tab.push(Routes.myBot(id)) }
                })
            }
            screen("my-bot/{botId}") { params, onBack ->
                val tab = LocalTabContext.current
                // The chat is opened through the tab context rather than pushed as a tab screen.
                BotSettingsScreen(container, params["botId"], onBack, onOpenChat = remember(tab) { { id -> tab.openChat(id) } })
            }
        }
    }
}

// Small state readers and writers used by the tab, chat and content screens, the accounts tab
// content, and the placeholder route for screens not yet available.

@Composable
internal fun AccountsTabContent(
    container: AppContainer,
    logoutFlow: State<() -> Unit>,
    args: TabArgs,
    onBack: () -> Unit,
) {
    // Reads the latest action from the state each time it is invoked.
    val onLogout: () -> Unit = remember(logoutFlow) { { logoutFlow.tabScreensAction().invoke() } }
    // The logout callback passed here runs the onAccountSwitched action given to
    // rememberTabScreens, read afresh from the state on each call.
    AccountsScreen(
        container,
        onBack,
        onLogout,
    )
}

@Composable
internal fun SoonRoute() {
    // The box fills the screen with the surface color behind the placeholder text.
    Box(modifier = Modifier.fillMaxSize().background(Falcon.colors.surface)) {
        SoonScreen(stringResource(R.string.soon_title))
    }
}

/**
 * Writing through the state notifies any composition that reads it.
 */
internal fun MutableState<String>.putString(value: String) { this.value = value }

internal fun MutableState<Message?>.putMessage(value: Message?) { this.value = value }

internal fun MutableState<StoryGroup?>.putStoryGroup(value: StoryGroup?) {
    this.value = value
}

internal fun MutableState<SharedImages?>.putSharedImages(value: SharedImages?) {
    this.value = value
}

/**
 * Reads the current value; inside a composable this registers the read, so a later change
 * recomposes the caller.
 */
internal fun State<String>.stringValue(): String = this.value

internal fun State<Boolean>.booleanValue(): Boolean = this.value

internal fun State<CustomTheme>.themeValue(): CustomTheme = this.value

internal fun State<CallState>.callStateValue(): CallState = this.value

internal fun State<GroupCallState>.groupCallStateValue(): GroupCallState = this.value

internal fun State<AppUpdate.State>.updateStateValue(): AppUpdate.State = this.value

internal fun State<NavBackStackEntry?>.backStackEntryValue(): NavBackStackEntry? = this.value

internal fun State<ChatListState>.chatListValue() = this.value

internal fun MutableState<Chat?>.putChat(value: Chat?) { this.value = value }

internal fun State<ChatState>.chatStateValue() = this.value

/**
 * Returns the lambda held now; AccountsTabContent calls this at the moment of logout so it gets
 * the newest action.
 */
internal fun State<() -> Unit>.tabScreensAction(): () -> Unit = this.value
