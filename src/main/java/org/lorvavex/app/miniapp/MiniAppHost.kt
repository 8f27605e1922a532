package org.lorvavex.app.miniapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.MiniAppException
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.MiniAppLaunchResult
import org.lorvavex.app.data.miniAppConsent
import org.lorvavex.app.data.miniAppLaunch
import org.lorvavex.app.ui.common.Notices

/**
 * Hosts the single MiniApp session: launch, consent, switching, minimizing and teardown.
 */
class MiniAppHost(private val app: AppContainer) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the event collectors below.
     * Main.immediate keeps every state write on the main thread without a redispatch.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The currently open (or minimized) session, null = nothing running. */
    var session: MiniAppSession? by mutableStateOf(null)
        private set

    var consent: MiniAppConsent? by mutableStateOf(null)
        internal set
    var switchAsk: MiniAppSwitch? by mutableStateOf(null)
        internal set

    var launching by mutableStateOf(false)
        private set
    var consenting by mutableStateOf(false)
        private set

    var minimized by mutableStateOf(false)
        private set

    /** Set by [start]'s feature probe when the WebView lacks required features. */
    var webViewOutdated by mutableStateOf(false)
        internal set

    var navigator: MiniAppNavigator? = null

    /** App-wide scheme; picks the scheme of new sessions and is forwarded to the open one. */
    var dark: Boolean = true
        set(value) {
            // Setting the same value again does not notify the session.
            if (field == value) return
            field = value
            session?.themeChanged(value)
        }

    private var accountId: String? = null

    /** Bumped by [wipeAll]; in-flight launch/consent calls check it before touching anything,
     *  so a round finishing after the wipe is ignored outright. */
    private var epoch = 0

    /** Window width in dp; a start mode is validated against this before a session opens.
     *  0 = not set, the configuration width is used instead. */
    var screenWidthDp = 0

    internal val container: AppContainer get() = app

    init {
        scope.launch {
            MiniAppEvents.closed.collect { event ->
                val session = session ?: return@collect
                // Close events for any other app are ignored.
                if (session.app.id != event.appId) return@collect
                close(force = true)
                Notices.show(app.appContext.getString(R.string.miniapp_closed_by_server))
            }
        }
        // A minimized session stays hidden even while the UI is visible.
        scope.launch {
            // A minimized session stays hidden even while the UI is visible.
            app.uiVisible.collect { visible -> session?.setVisible(visible && !minimized) }
        }
    }

    /** [onMissing] fires when mini apps are unavailable or the server no longer knows the app. */
    fun open(request: MiniAppLaunchRequest, onMissing: (() -> Unit)? = null) {
        // With mini apps off and no onMissing, the request is dropped silently.
        if (!BotsSupport.miniapps.value) { onMissing?.invoke(); return }
        val current = session
        if (current != null) {
            // Same app, no deep link, not from keyboard or inline: restore the existing session
            // instead of asking a pointless switch question.
            if (request.appId != null && request.appId == current.app.id &&
                request.startParam == null && request.source != "keyboard" && request.source != "inline") {
                restore()
                return
            }
            // A later request replaces any pending switch question.
            switchAsk = MiniAppSwitch(current.app.name, request.hint?.name, request)
            return
        }
        startLaunch(request, onMissing)
    }

    fun confirmSwitch(yes: Boolean) {
        val ask = switchAsk ?: return
        switchAsk = null
        if (!yes) return
        // The old session is torn down before the new launch. If that launch is refused, nothing
        // stays open.
        close(force = true)
        startLaunch(ask.request, null)
    }

    private fun startLaunch(request: MiniAppLaunchRequest, onMissing: (() -> Unit)?) {
        // Only one launch runs at a time. A request arriving meanwhile is dropped without calling
        // onMissing.
        if (launching) return
        launching = true
        // Captured before the suspending call and compared after it. Only equality matters, not
        // the size of the value.
        val epoch = epoch
        scope.launch {
            val result = runCatching {
                app.api.miniAppLaunch(request, MiniAppTheme.scheme(dark))
            }.getOrElse { MiniAppLaunchResult.Refused("network") }
            // Cleared before the epoch check, so a round discarded by a wipe still releases the
            // launch guard.
            launching = false
            // A round finishing after logout must not open a session into the next account.
            if (epoch != this@MiniAppHost.epoch) return@launch
            when (result) {
                is MiniAppLaunchResult.NeedsConsent ->
                    consent = MiniAppConsent(result.app, request)
                is MiniAppLaunchResult.Refused -> {
                    // Without onMissing, app_not_found still gets the same text through
                    // refusalText.
                    if (result.code == "app_not_found" && onMissing != null) {
                        Notices.show(app.appContext.getString(R.string.miniapp_err_app_not_found)); onMissing()
                    } else Notices.show(refusalText(app.appContext, result.code))
                }
                is MiniAppLaunchResult.Ready -> start(result, request)
            }
        }
    }

    private suspend fun start(ready: MiniAppLaunchResult.Ready, request: MiniAppLaunchRequest) {
        val launch = ready.launch
        if (!webViewReady()) {
            webViewOutdated = true
            return
        }
        // Bad data leads to a refusal, not to a half-loaded screen, and the URL must never
        // escape the allowlist.
        val origins = MiniAppPolicy.trustedOrigins(launch.allowedOrigins, false)
        if (origins.isEmpty() || !MiniAppPolicy.isAllowed(launch.url, origins) ||
            !MiniAppBridgeScript.available(app.appContext)) {
            Notices.show(app.appContext.getString(R.string.miniapp_err_generic)); return
        }
        // With no signed-in user, nothing opens and no notice is shown.
        val accountId = app.tokens.currentUserId() ?: return
        if (this.accountId != accountId) {
            // An account switch must not leave other accounts' app data lying around.
            MiniAppStorage.dropOtherAccounts(accountId)
            this.accountId = accountId
        }
        // For example, 0 falls back to the configuration width, and 600 is used as is.
        val widthDp = screenWidthDp.takeIf { it > 0 }
            ?: app.appContext.resources.configuration.screenWidthDp
        close(force = true)
        minimized = false
        session = MiniAppSession(
            host = this, launch = launch, request = request, origins = origins,
            profileName = MiniAppStorage.profileName(accountId, launch.app.id),
            initialMode = MiniAppPolicy.startMode(launch.launchMode, widthDp), dark = dark,
        )
        MiniAppUsage.opened(launch.app)
    }

    fun allowConsent() {
        val current = consent ?: return
        if (consenting) return
        consenting = true
        val epoch = epoch
        scope.launch {
            val ok = runCatching { app.api.miniAppConsent(current.app.id) }
            // Reset before the epoch check for the same reason as launching, otherwise a discarded
            // round would block consent for good.
            consenting = false
            if (epoch != this@MiniAppHost.epoch) return@launch
            consent = null
            // A granted consent reruns the whole launch. onMissing is null here, so app_not_found
            // only shows its notice.
            if (ok.isSuccess) startLaunch(current.request, null)
            else Notices.show(refusalText(app.appContext,
                (ok.exceptionOrNull() as? MiniAppException)?.code ?: "network"))
        }
    }

    fun declineConsent() { consent = null }

    /** [force] skips the confirm-upon-close veto (user-confirmed actions, teardown). */
    fun close(force: Boolean = false) {
        val current = session ?: return
        if (!force && current.closingConfirmation) {
            // The veto has to bring a minimized session back, otherwise the confirm stays hidden.
            restore()
            current.askClose()
            return
        }
        minimized = false
        // Cleared before destroy, so observers never see a session that is being destroyed.
        session = null
        current.destroy()
    }

    fun minimize() {
        val current = session ?: return
        if (minimized) return
        minimized = true
        current.setVisible(false)
    }

    fun restore() {
        val current = session ?: return
        if (!minimized) return
        minimized = false
        // Visibility follows the UI, so restoring while the UI is hidden keeps the session hidden.
        current.setVisible(app.uiVisible.value)
    }

    /** Hardware back, forwarded to the open session. */
    fun onBack() {
        val current = session ?: return
        current.onSystemBack()
    }

    /** Logout wipe: no session and no MiniApp data may survive. */
    suspend fun wipeAll() {
        // Bumped before anything else, so launch or consent rounds still suspended during the wipe
        // see a changed epoch and drop their result.
        epoch++
        consent = null; switchAsk = null
        close(force = true)
        accountId = null
        MiniAppStorage.wipeAll(app.appContext)
        // A second, delayed sweep purges what the closing WebView left behind.
        scope.launch { delay(1500); MiniAppStorage.dropLeftovers(null) }
    }

    internal fun closedBy(session: MiniAppSession) {
        // The identity check makes a late close from a replaced session leave the newer session
        // untouched.
        if (this.session === session) { minimized = false; this.session = null; session.destroy() }
    }

    /** Feature probe; a WebView that throws while probing counts as outdated. */
    private fun webViewReady(): Boolean = runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }.getOrDefault(false)

    companion object {
        fun refusalText(context: Context, code: String): String {
            return context.getString(refusalRes(code))
        }

        // Unknown codes, including new server codes, map to the generic text.
        fun refusalRes(code: String): Int {
            return when (code) {
                "app_not_found" -> R.string.miniapp_err_app_not_found
                "stopped" -> R.string.miniapp_err_stopped
                "app_blocked" -> R.string.miniapp_err_app_blocked
                "blocked_by_you" -> R.string.miniapp_err_blocked_by_you
                "too_many" -> R.string.miniapp_err_too_many
                "new_bot_owner_only" -> R.string.miniapp_err_new_bot
                "source_invalid" -> R.string.miniapp_err_source_invalid
                "launch_expired", "launch_not_found" -> R.string.miniapp_err_launch_expired
                "bot_off" -> R.string.miniapp_err_bot_off
                "param_invalid" -> R.string.miniapp_err_param_invalid
                else -> R.string.miniapp_err_generic
            }
        }
    }
}
