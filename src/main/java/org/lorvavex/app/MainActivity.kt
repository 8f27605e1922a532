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

/**
 * Hosts the Compose tree and routes incoming links and notification taps
 * to it.
 */
class MainActivity : FragmentActivity() {

    private val falcon get() = application as FalconApp

    /** Invite code from an incoming link, handed to the root UI. */
    private val pendingInvite = MutableStateFlow<String?>(null)
    private val pendingChat = MutableStateFlow<String?>(null)
    /** Post id from a notification tap, opened together with [pendingChat]. */
    private val pendingPost = MutableStateFlow<String?>(null)
    private val pendingTheme = MutableStateFlow<CustomTheme?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of intent, such as on recreation, see this one
        // rather than the launch intent.
        setIntent(intent)
        take(intent)
    }

    private fun take(intent: Intent?) {
        if (intent == null) return
        // An intent replayed from recents would reopen an old link or notification, so it is
        // ignored.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        inviteCode(intent)?.let { pendingInvite.value = it }
        takeLook(intent.data?.toString())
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
        // A group-call tap only expands the call; chat extras on the same intent are not read.
        if (intent.action == ACTION_OPEN_GROUP_CALL) {
            falcon.container.groupCalls.expand()
            return
        }
        // Notification tap: open the chat, optionally at a post.
        val chatId = intent.getStringExtra("chatId")?.takeIf { it.isNotBlank() }
        if (chatId != null) {
            // Set before pendingChat, so the post is already in place when the chat is picked up;
            // a missing or blank postId clears any earlier one.
            pendingPost.value = intent.getStringExtra("postId")?.takeIf { it.isNotBlank() }
            // A join-request push lands on the list of pending requests
            // of the same chat; everything else opens the chat normally.
            JoinRequestCounters.pushedList.value = chatId.takeIf {
                // Any other kind resets this to null, so an earlier join-request push does not
                // redirect this chat.
                intent.getStringExtra("kind") == "join_requests"
            }
            pendingChat.value = chatId
        }
    }

    /** A shared theme link is handed to the UI; a shared background link
     *  is applied at once. */
    private fun takeLook(link: String?) {
        // A theme link returns here, so it is never also tried as a background link.
        themeFromLink(link)?.let { pendingTheme.value = it; return }

        backgroundFromLink(link)?.let { wallpaper ->
            val notice = getString(R.string.notice_background_applied)
            lifecycleScope.launch {
                falcon.container.preferences.setCustomBackground(wallpaper)
                Notices.show(notice)
            }
        }
    }

    /** An invite code from a vortex://join deep link or a /j/CODE web
     *  link, handed to the root navigation. */
    private fun inviteCode(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        val code = when {
            uri.scheme == "vortex" && uri.host == "join" ->
                uri.pathSegments.firstOrNull()
            uri.host == "links.example" ->
                if (uri.pathSegments.firstOrNull() == "j")
                    uri.pathSegments.getOrNull(1) else null
            else -> null
        }
        // A blank code counts as no code.
        return code?.takeIf { it.isNotBlank() }
    }

    override fun attachBaseContext(newBase: Context) {
        // Apply the per-app locale before any activity resource is read.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark, transparent system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Runs before super.onCreate, alongside the edge-to-edge setup above.
        StartupAppearance.applyToWindow(this)
        super.onCreate(savedInstanceState)
        val app = falcon.container
        // Lock confirmation handed to the container while this activity is resumed.
        confirm = { subtitle, done -> prompt(subtitle, { done(true) }, { done(false) }) }
        // On recreation the launch intent was already handled, so it is not taken again (that
        // would reopen its links); only the pending sticker link is restored.
        if (savedInstanceState == null) take(intent)
        else StickerLinks.onCreate(
            true,
            savedInstanceState.getString("stickers.pending"),
            intent?.data?.toString(),
        ).let { StickerLinks.restore(it) }

        // Launch extras for a mocked phone and the avatar self-test.
        if (savedInstanceState == null) {
            org.lorvavex.app.data.PhoneMock.fromLaunch(this, intent?.getStringExtra("phone1"))
            intent?.getStringExtra("theme")
        }
        if (savedInstanceState == null && intent?.getBooleanExtra("avatarSelfTest", false) == true) {
            lifecycleScope.launch { org.lorvavex.app.media.AvatarRender.selfTest(this@MainActivity) }
        }

        watchLockForWindow()
        watchVisibility()

        setContent {
            // The theme reads straight from preferences: a change in
            // Settings recolors the tree in place.
            val appearance by app.preferences.effectiveAppearance
                .collectAsState(initial = Appearance.Dark)
            FalconTheme(appearance = appearance) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Falcon.colors.surface,
                ) {
                    Root(
                        activity = this,
                        app = falcon,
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

    override fun onResume() {
        super.onResume()
        // Each resumed activity installs its own confirmation, so the container prompts through
        // the one in front.
        falcon.container.lockConfirm = confirm
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StickerLinks.stateToSave()?.let { outState.putString("stickers.pending", it) }
    }

    override fun onDestroy() {
        val app = falcon.container
        // Clear the hook only if it is still this activity's own lambda, so destroying an older
        // instance does not remove the one a newer instance installed on resume.
        if (app.lockConfirm == confirm) app.lockConfirm = null
        super.onDestroy()
    }

    /**
     * Publishes whether the UI is visible: true only while resumed,
     * unlocked, with no call or group call and no required update.
     */
    private fun watchVisibility() {
        val app = falcon.container
        lifecycleScope.launch {
            // The container's flows are read only after the app reports ready.
            falcon.ready.await()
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
        // The lock prompt is not shown from a paused or stopped activity; the caller gets a cancel
        // instead.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onCancel()
            return
        }
        falcon.container.lock.prompt(this, subtitle, onSuccess, onCancel)
    }

    /** Prompts again; success unlocks. */
    fun unlock() {
        val lock = falcon.container.lock
        prompt(
            onSuccess = { lock.unlocked() },
            onCancel = {},
        )
    }

    /** Sign out from the lock screen, disabling the lock first. */
    fun signOutFromLock() {
        val app = falcon.container
        // Runs in the container's scope rather than lifecycleScope, which is cancelled when this
        // activity is destroyed; the lock is disabled before sign-out starts.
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
            combine(lock.enabled, lock.locked, ::Pair).collect { (enabled, locked) ->
                // From API 33 the block follows the locked state only; before
                // that it also stays on while the lock is enabled.
                val secure = if (android.os.Build.VERSION.SDK_INT >= 33) locked else enabled || locked
                if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    // Recents thumbnails stay hidden for as long as the lock is enabled, locked or
                    // not.
                    setRecentsScreenshotEnabled(!enabled)
                }
            }
        }
    }

    companion object {
        const val ACTION_OPEN_GROUP_CALL = "org.lorvavex.app.OPEN_GROUP_CALL"
    }
}
