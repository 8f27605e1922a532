/*
 * Runs one mounted mini-app: it owns at most one WebView at a time, installs a message listener
 * and a document-start script for the allowed origins, and exposes Compose state that the shell UI
 * reads. Page requests arrive in handle, which checks parameters, raises at most one dialog at a
 * time and replies once through the proxy that sent the request. Events go back through the proxy
 * from the latest hello. The shell calls attach to get the view, reports viewport, insets, theme
 * and visibility, and forwards presses. recreate and clearData bump webViewKey for a fresh
 * WebView, and destroy ends all events and replies.
 */
package org.lorvavex.app.miniapp

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Build
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppException
import org.lorvavex.app.data.MiniAppLaunch
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.miniAppBlock
import org.lorvavex.app.data.miniAppSendData
import org.lorvavex.app.data.miniAppWriteAccess
import org.lorvavex.app.ui.common.Notices

/** One mounted mini-app: its WebView, bridge proxies, and shell-facing state. */
class MiniAppSession(
    internal val host: MiniAppHost,
    val launch: MiniAppLaunch,
    val request: MiniAppLaunchRequest,
    val origins: List<String>,
    private val profileName: String?,
    initialMode: String,
    dark: Boolean,
) {
    val app: MiniAppCard get() = launch.app

    // ── Shell-facing state ──
    var mode by mutableStateOf(initialMode); private set
    /**
     * Becomes true on app.ready or when the ready timer fires. reload, recreate and clearData set
     * it back to false.
     */
    var ready by mutableStateOf(false); private set
    /**
     * Cleared at each page start, reload and recreate.
     */
    var loadFailed by mutableStateOf(false); internal set
    /**
     * Replaced whole by mainButton.set and reset to defaults when a new document says hello.
     */
    var main by mutableStateOf(MiniAppMainButton()); private set
    var backVisible by mutableStateOf(false); private set
    var closingConfirmation by mutableStateOf(false); private set
    /**
     * The three colors hold values already checked by app.setColors; null means the theme default
     * is used.
     */
    var headerColor by mutableStateOf<String?>(null); private set
    var backgroundColor by mutableStateOf<String?>(null); private set
    var bottomBarColor by mutableStateOf<String?>(null); private set
    /**
     * Starts from the launch and is only ever set to true here, after the server grants access.
     */
    var writeAccess by mutableStateOf(launch.writeAccess); internal set
    /**
     * At most one dialog at a time: most requests that would open another fail with busy, and the
     * DOM dialog hooks return false.
     */
    var dialog by mutableStateOf<MiniAppDialog?>(null); internal set
    /** uptimeMillis stamp for the fullscreen notice; 0 = inactive. */
    var fullscreenNoticeAt by mutableLongStateOf(if (initialMode == "fullscreen") SystemClock.uptimeMillis() else 0L)
        /**
         * Set again each time app.setFullscreen turns fullscreen on; nothing in this class resets
         * it to 0.
         */
        private set
    /** Bump to recreate the WebView. */
    var webViewKey by mutableIntStateOf(0)
        /**
         * recreate and clearData release the old view before bumping this, so the next attach
         * finds webView null and builds a new one.
         */
        private set
    var dark: Boolean = dark
        /**
         * Changed only by themeChanged. It picks both the wrapper style and the theme params sent
         * to the page.
         */
        private set

    // ── Engine ──
    private var wrapper: MutableContextWrapper? = null
    /**
     * The MutableContextWrapper lets attach move the same WebView under a new themed context. On
     * release it is pointed back at the application context.
     */
    private var webView: WebView? = null
    /**
     * Proxy from the most recent hello. emit sends only to it, and handle drops replies whose
     * proxy differs.
     */
    private var eventsProxy: JavaScriptReplyProxy? = null
    private var scriptHandler: ScriptHandler? = null
    internal var generation = 0
        /**
         * Incremented at each page start.
         */
        private set

    private var visible = true
    private var safeArea = MiniAppInsets()
    private var contentSafeArea = MiniAppInsets()
    /**
     * onViewport always sets viewportHeight and stableHeight to the same value, so they are equal
     * after the first report and 0 before it.
     */
    private var viewportHeight = 0
    private var stableHeight = 0
    /**
     * The theme baked into the last composed start script. sendState compares it with dark to tell
     * whether a freshly loaded page needs a themeChanged event.
     */
    private var scriptDark = dark
    /**
     * Set before data.send reaches the server, so a second send during or after a request fails
     * not_allowed. It is cleared only on some failures.
     */
    private var dataSent = false
    /**
     * Lets onHello keep the current chrome on the first hello and reset it on later ones.
     */
    private var helloSeen = false
    private var readyTimeout: Job? = null
    private var viewportJob: Job? = null
    private var destroyed = false

    /**
     * gate answers the recent-touch and link rate checks. bridge is registered as the message
     * listener in installBridge.
     */
    internal val gate = MiniAppGate()
    internal val bridge = MiniAppBridge(this)

    val isFullscreen get() = mode == "fullscreen"
    /**
     * Modes seen here are "compact", "expanded" and "fullscreen". Anything but compact counts as
     * expanded, so fullscreen reports isExpanded true.
     */
    val isExpanded get() = mode != "compact"
    /** Bridge methods this launch can't use. */
    val unsupported: List<String> get() = if (launch.canSendData) emptyList() else listOf("data.send")

    // ---------- lifecycle ----------

    /** Start (or re-acquire) the WebView for this session. */
    fun attach(context: Context): WebView {
        // A theme wrapper is built from the caller's context on every call, so a re-acquired view
        // follows the current screen.
        val themed = themed(context)
        webView?.let { wv ->
            wrapper?.setBaseContext(themed)
            (wv.parent as? ViewGroup)?.removeView(wv) // a WebView can have only one parent
            // Returning the existing view keeps the loaded page alive. In this case the ready
            // timer is not restarted.
            return wv
        }
        // First attach, or the first after a release: wrap the themed context so it can be swapped
        // later, then create the view.
        val wrap = MutableContextWrapper(themed)
        wrapper = wrap
        val wv = MiniAppWebViews.create(wrap, this, profileName)
        webView = wv
        // The loading state ends on app.ready or, at the latest, when this timer fires.
        startReadyTimer()
        return wv
    }

    private fun themed(context: Context) = ContextThemeWrapper(
        context,
        if (dark) R.style.MiniAppWebDark else R.style.MiniAppWebLight,
    )

    internal fun installBridge(wv: WebView) {
        // The listener and the start script share one origin set, so only documents from these
        // origins get both the bridge and the launch data.
        val origins = this.origins.toSet()
        WebViewCompat.addWebMessageListener(wv, "FalconBridgeAndroid", origins, bridge)
        scriptHandler = WebViewCompat.addDocumentStartJavaScript(wv, startScript(), origins)
    }

    // ---------- bridge wiring ----------

    private fun startScript(): String {
        // Recording dark here marks which theme the next document will start with. sendState and
        // themeChanged rely on this.
        scriptDark = dark
        return MiniAppBridgeScript.compose(launchData(), host.container.appContext)
    }

    /**
     * Launch payload baked into the start script when it is composed. For example, a session
     * opened in compact mode gets launchMode "compact", isExpanded false and isFullscreen false.
     * The viewport is 0×0 until the shell reports a height.
     */
    internal fun launchData(): JsonObject = buildJsonObject {
        put("v", 1)
        put("initData", launch.initData)
        put("initDataUnsafe", launch.initDataUnsafe)
        put("allowedOrigins", JsonArray(origins.map { JsonPrimitive(it) }))
        put("platform", "android")
        put("version", "1.0")
        put("colorScheme", MiniAppTheme.scheme(dark))
        put("themeParams", MiniAppTheme.json(dark))
        put("viewport", viewportJson(true))
        put("safeArea", safeArea.json())
        put("contentSafeArea", contentSafeArea.json())
        put("launchMode", mode)
        put("isExpanded", isExpanded)
        put("isFullscreen", isFullscreen)
        put("unsupported", JsonArray(unsupported.map { JsonPrimitive(it) }))
    }

    /**
     * isStable is the only field the caller picks. Height and stableHeight come straight from the
     * last onViewport.
     */
    internal fun viewportJson(isStable: Boolean): JsonObject = buildJsonObject {
        put("height", viewportHeight)
        put("stableHeight", stableHeight)
        put("isExpanded", isExpanded)
        put("isStable", isStable)
    }

    /** If app.ready never arrives, leave the loading state after a timeout. */
    private fun startReadyTimer() {
        // Cancelling first keeps only one timer. After 10,000 ms, ready is forced to true even if
        // the page never sent app.ready.
        readyTimeout?.cancel()
        readyTimeout = host.scope.launch {
            delay(READY_TIMEOUT_MS)
            ready = true
        }
    }

    // ---------- events out ----------

    internal fun onPageStarted() {
        // Each new page load clears loadFailed from any earlier attempt.
        generation++
        loadFailed = false
    }

    internal fun onHello(proxy: JavaScriptReplyProxy) {
        // The proxy is compared by identity. A reload yields a new proxy, so its hello clears the
        // chrome the old page set.
        val previous = eventsProxy
        // A different proxy means a new document, so page-scoped chrome is reset. The first hello
        // of the session keeps the current values.
        if (helloSeen && previous !== proxy) {
            // A new page — reset page-scoped app state.
            main = MiniAppMainButton()
            backVisible = false
            closingConfirmation = false
            headerColor = null
            backgroundColor = null
            bottomBarColor = null
        }
        // Store the new proxy before sendState, since emit only reaches the current proxy.
        helloSeen = true
        eventsProxy = proxy
        sendState() // state delta after a fresh page
    }

    /**
     * Catches the page up with values that may have changed since its start script was composed.
     * Theme is sent only when the script's theme differs from the current one.
     */
    private fun sendState() {
        emit("viewportChanged", viewportJson(true))
        emit("safeAreaChanged", safeArea.json())
        emit("contentSafeAreaChanged", contentSafeArea.json())
        if (scriptDark != dark) emit("themeChanged", buildJsonObject {
            put("colorScheme", MiniAppTheme.scheme(dark))
            put("themeParams", MiniAppTheme.json(dark))
        })
    }

    internal fun emit(event: String, data: JsonObject = JsonObject(emptyMap())) {
        // Events are dropped silently after destroy or before any hello. A postMessage failure is
        // swallowed.
        if (destroyed) return
        val proxy = eventsProxy ?: return
        runCatching { proxy.postMessage(MiniAppProtocol.event(event, data)) }
    }

    // ---------- engine controls ----------

    fun reload() {
        // Keeps the same WebView. The reloaded page's hello brings a new proxy, which resets the
        // page chrome.
        val wv = webView ?: return
        ready = false
        loadFailed = false
        startReadyTimer()
        wv.reload()
    }

    fun retry() = recreate()

    internal fun recreate() {
        // Release must come before the key bump so the next attach sees no WebView and builds a
        // new one.
        releaseWebView()
        ready = false
        loadFailed = false
        webViewKey++
    }

    internal fun rendererGone() {
        // A lost renderer closes the session and shows a load-failed notice instead of rebuilding
        // the view.
        host.closedBy(this)
        Notices.show(host.container.appContext.getString(R.string.miniapp_load_failed))
    }

    private fun releaseWebView() {
        // The timer is cancelled even when no WebView exists.
        readyTimeout?.cancel()
        val wv = webView ?: return
        // Clearing webView and eventsProxy first means emit and any pending replies ignore the
        // dying page. Each removal is wrapped in runCatching so one failure doesn't stop the rest
        // of the teardown.
        webView = null
        eventsProxy = null
        runCatching { scriptHandler?.remove() }
        scriptHandler = null
        runCatching { WebViewCompat.removeWebMessageListener(wv, "FalconBridgeAndroid") }
        (wv.parent as? ViewGroup)?.removeView(wv)
        // The view is taken out of its parent before destroy.
        runCatching { wv.stopLoading(); wv.webChromeClient = null; wv.destroy() }
        wrapper?.setBaseContext(host.container.appContext)
        wrapper = null
    }

    /** Final teardown. */
    internal fun destroy() {
        // Safe to call twice: after the first call, emit and handle both stop at the destroyed
        // check.
        if (destroyed) return
        destroyed = true
        viewportJob?.cancel()
        // Pending dialogs are answered negatively, so waiting page requests and DOM dialog
        // callbacks still complete.
        cancelDialog()
        releaseWebView()
    }

    private fun cancelDialog() {
        // Each dialog gets its refusal value: null button for a popup, false for yes/no dialogs,
        // done for an alert. ConfirmClose just falls to else and is cleared.
        when (val d = dialog) {
            is MiniAppDialog.Popup -> d.answer(null)
            is MiniAppDialog.OpenLink -> d.answer(false)
            is MiniAppDialog.JsAlert -> d.done()
            is MiniAppDialog.JsConfirm -> d.answer(false)
            is MiniAppDialog.WriteAccess -> d.answer(false)
            is MiniAppDialog.Share -> d.answer(false)
            else -> Unit
        }
        dialog = null
    }

    // ---------- shell observations out ----------

    internal fun onViewport(heightDp: Int) {
        // Ignores non-positive heights and repeats. Sends are spaced at least VIEWPORT_INTERVAL_MS
        // apart. For example, if the last send was 30 ms ago, wait is 100 − 30 = 70 ms. A new
        // height inside that window cancels the pending job, so only the latest height goes out.
        if (heightDp <= 0 || (heightDp == viewportHeight && heightDp == stableHeight)) return
        viewportHeight = heightDp
        stableHeight = heightDp
        val now = SystemClock.uptimeMillis()
        viewportJob?.cancel()
        // While lastViewportSent is still 0, now exceeds 100 ms, so the difference is negative and
        // is clamped to 0.
        val wait = (VIEWPORT_INTERVAL_MS - (now - lastViewportSent)).coerceAtLeast(0)
        viewportJob = host.scope.launch {
            if (wait > 0) delay(wait)
            lastViewportSent = SystemClock.uptimeMillis()
            emit("viewportChanged", viewportJson(true))
        }
    }

    internal var lastViewportSent = 0L
        private set

    internal fun onInsets(safe: MiniAppInsets, content: MiniAppInsets) {
        // Each inset set is compared and sent on its own, so an unchanged one emits nothing.
        if (safe != safeArea) {
            safeArea = safe
            emit("safeAreaChanged", safe.json())
        }
        if (content != contentSafeArea) {
            contentSafeArea = content
            emit("contentSafeAreaChanged", content.json())
        }
    }

    internal fun themeChanged(nowDark: Boolean) {
        // A repeated value is ignored, so no event is sent twice for one theme.
        if (dark == nowDark) return
        dark = nowDark
        val wv = webView
        if (wv != null) {
            // New documents get the updated start script; the live page gets a themeChanged event.
            runCatching { scriptHandler?.remove() }
            // Swapping the start script gives reloads and new documents the new theme. startScript
            // also updates scriptDark, so their hello won't send themeChanged again.
            scriptHandler = runCatching {
                WebViewCompat.addDocumentStartJavaScript(wv, startScript(), origins.toSet())
            }.getOrNull()
            // A background set by the page is kept. Otherwise the theme's bg_color is used.
            wv.setBackgroundColor(MiniAppTheme.argb(backgroundColor ?: MiniAppTheme.params(dark).getValue("bg_color")))
        }
        wrapper?.let { w ->
            val base = (w.baseContext as? ContextThemeWrapper)?.baseContext
            if (base != null) w.setBaseContext(themed(base))
        }
        emit("themeChanged", buildJsonObject {
            put("colorScheme", MiniAppTheme.scheme(nowDark))
            put("themeParams", MiniAppTheme.json(nowDark))
        })
    }

    internal fun setVisible(value: Boolean) {
        // Only changes reach the page.
        if (visible == value) return
        visible = value
        emit("visibilityChanged", buildJsonObject { put("isVisible", value) })
    }

    // ---------- shell actions ----------

    fun pressMain() {
        val b = main
        // No event while the button is hidden, disabled or showing progress.
        if (!b.visible || !b.enabled || b.progress) return
        emit("mainButtonClicked")
    }

    fun pressBack() {
        // The page's own back button gets the press when shown. Otherwise a non-forced close is
        // requested.
        if (backVisible) emit("backButtonClicked") else requestClose()
    }

    /** Platform back, top-down: dialog → app back button → close. */
    internal fun onSystemBack() {
        when {
            dialog != null -> cancelDialog()
            backVisible -> emit("backButtonClicked")
            else -> requestClose()
        }
    }

    /** Asks the host to close without forcing. */
    fun requestClose() = host.close(false)

    internal fun askClose() {
        // Does nothing if another dialog is already showing.
        if (dialog == null) dialog = MiniAppDialog.ConfirmClose
    }

    fun confirmClose(yes: Boolean) {
        // The dialog is cleared before closing, so the answer also works when no close follows.
        dialog = null
        if (yes) host.close(true)
    }

    fun setModeByUser(target: String) {
        // Once in fullscreen, the user can't change mode here; exitFullscreen handles that. Unlike
        // exitFullscreen, this sends no event.
        if (target == mode || mode == "fullscreen") return
        mode = target
    }

    /** Leaves fullscreen and tells the page. */
    fun exitFullscreen() {
        if (mode != "fullscreen") return
        mode = "expanded"
        emit("fullscreenChanged", buildJsonObject { put("isFullscreen", false) })
    }

    fun openMenuDialog(which: MiniAppDialog) {
        if (dialog == null) dialog = which
    }

    fun dismissDialog() = cancelDialog()

    // ---------- request dispatch ----------

    internal fun handle(call: BridgeCall, proxy: JavaScriptReplyProxy, reply: (String) -> Unit) {
        // answered makes sure each call gets at most one reply, even if a dialog callback runs
        // twice. Replies are also dropped after destroy or when a newer hello has replaced this
        // proxy, so a replaced page gets no answers.
        var answered = false
        fun send(message: String) {
            if (answered || destroyed || proxy !== eventsProxy) return
            answered = true
            reply(message)
        }
        fun ok(result: JsonObject = JsonObject(emptyMap())) = send(MiniAppProtocol.ok(call.id, result))
        fun fail(code: String) = send(MiniAppProtocol.fail(call.id, code))

        if (destroyed) return
        val p = call.params

        // Some methods require a recent user touch.
        if (call.method in MiniAppPolicy.TOUCH_METHODS && !gate.recentTouch()) {
            fail("not_allowed"); return
        }

        when (call.method) {
            "state.get" -> ok(stateJson())

            "access.requestWrite" -> {
                // Already granted: answer at once with no dialog and no server call.
                if (writeAccess) {
                    ok(buildJsonObject { put("granted", true) })
                } else if (dialog != null) {
                    fail("busy") // one dialog at a time
                } else {
                    dialog = MiniAppDialog.WriteAccess { allow ->
                        dialog = null
                        if (!allow) {
                            ok(buildJsonObject { put("granted", false) })
                        } else host.scope.launch {
                            // A failed server call counts as not granted, and writeAccess stays
                            // false.
                            val granted = runCatching {
                                host.container.api.miniAppWriteAccess(app.id)
                            }.getOrDefault(false)
                            if (granted) writeAccess = true
                            ok(buildJsonObject { put("granted", granted) })
                        }
                    }
                }
            }

            "data.send" -> sendData(p, ::ok, ::fail)

            "app.ready" -> {
                // Stops the fallback timer and marks ready, then pushes state the page may have
                // missed.
                readyTimeout?.cancel()
                ready = true
                ok()
                sendState() // state delta once the page is up
            }

            "app.setClosingConfirmation" -> {
                // A missing or non-boolean on fails invalid and leaves the flag unchanged.
                val on = p.bool("on")
                if (on == null) fail("invalid") else {
                    closingConfirmation = on
                    ok()
                }
            }

            "app.expand" -> {
                // Only compact moves to expanded. Fullscreen stays as it is, and the call always
                // succeeds.
                if (mode == "compact") mode = "expanded"
                ok()
            }

            "app.close" -> { ok(); requestClose() }

            "app.setFullscreen" -> {
                val on = p.bool("on")
                // An open dialog blocks both entering and leaving fullscreen. A request matching
                // the current state succeeds without an event.
                when {
                    on == null -> fail("invalid")
                    dialog != null -> fail("busy")
                    on && mode != "fullscreen" -> {
                        mode = "fullscreen"
                        fullscreenNoticeAt = SystemClock.uptimeMillis()
                        emit("fullscreenChanged", buildJsonObject { put("isFullscreen", true) })
                        ok()
                    }
                    !on && mode == "fullscreen" -> {
                        mode = "expanded"
                        emit("fullscreenChanged", buildJsonObject { put("isFullscreen", false) })
                        ok()
                    }
                    else -> ok()
                }
            }

            "app.setColors" -> {
                // For each key, absent or null gives null, meaning reset to default. A present
                // value that MiniAppPolicy.color rejects also gives null, but the when below then
                // fails the whole call. For example, a valid header with a rejected background
                // changes nothing. Keys left out reset their color instead of keeping it.
                val h = p["header"].takeUnless { p.isNullOrAbsent("header") }?.let { MiniAppPolicy.color(p.str("header")) }
                val b = p["background"].takeUnless { p.isNullOrAbsent("background") }?.let { MiniAppPolicy.color(p.str("background")) }
                val c = p["bottomBar"].takeUnless { p.isNullOrAbsent("bottomBar") }?.let { MiniAppPolicy.color(p.str("bottomBar")) }
                when {
                    (!p.isNullOrAbsent("header") && h == null) ||
                        (!p.isNullOrAbsent("background") && b == null) ||
                        (!p.isNullOrAbsent("bottomBar") && c == null) -> fail("invalid")
                    else -> {
                        headerColor = h
                        backgroundColor = b
                        bottomBarColor = c
                        // The WebView's background follows the new page color right away, or the
                        // theme's bg_color when cleared.
                        webView?.setBackgroundColor(MiniAppTheme.argb(b ?: MiniAppTheme.params(dark).getValue("bg_color")))
                        ok()
                    }
                }
            }

            "mainButton.set" -> {
                // Missing text becomes empty, and text over 64 UTF-16 chars fails. The whole
                // button is replaced, so omitted flags fall back to hidden, enabled and no
                // progress.
                val text = p.str("text") ?: ""
                if (text.length > 64) fail("invalid") else {
                    val color = if (p.isNullOrAbsent("color")) null else MiniAppPolicy.color(p.str("color"))
                    val textColor = if (p.isNullOrAbsent("textColor")) null else MiniAppPolicy.color(p.str("textColor"))
                    val invalid = (!p.isNullOrAbsent("color") && color == null) ||
                        (!p.isNullOrAbsent("textColor") && textColor == null)
                    if (invalid) fail("invalid") else {
                        main = MiniAppMainButton(
                            text = text,
                            color = color,
                            textColor = textColor,
                            visible = p.bool("visible") ?: false,
                            enabled = p.bool("enabled") ?: true,
                            progress = p.bool("progress") ?: false,
                        )
                        ok()
                    }
                }
            }

            "backButton.set" -> {
                // The visible flag is required; a missing or wrong type fails invalid.
                val on = p.bool("visible")
                if (on == null) fail("invalid") else { backVisible = on; ok() }
            }

            "haptic" -> {
                val type = p.str("type")
                val style = p.str("style")
                // The type!! below assumes hapticValid returned false when type is null.
                if (!MiniAppPolicy.hapticValid(type, style)) fail("invalid")
                else { haptic(type!!, style); ok() }
            }

            "popup.show" -> {
                if (dialog != null) {
                    fail("busy")
                } else {
                    // A non-object button fails the call and returns from handle itself, through a
                    // non-local return out of map. A missing buttons array passes null to
                    // MiniAppPolicy.popup.
                    val parsed = (p["buttons"] as? JsonArray)?.map { el ->
                        val o = el as? JsonObject ?: run { fail("invalid"); return }
                        MiniAppPolicy.PopupButton(o.str("id") ?: "", o.str("type") ?: "default", o.str("text") ?: "")
                    }
                    val popup = MiniAppPolicy.popup(p.str("title"), p.str("message"), parsed)
                    if (popup == null) fail("invalid") else {
                        dialog = MiniAppDialog.Popup(popup) { buttonId ->
                            dialog = null
                            // Dismissing without a button replies with an explicit null buttonId.
                            ok(buildJsonObject {
                                if (buttonId == null) put("buttonId", JsonNull) else put("buttonId", buttonId)
                            })
                        }
                    }
                }
            }

            "link.open" -> {
                val url = p.str("url")
                when {
                    // takeLink runs only after the validity and busy checks pass, so invalid or
                    // busy calls use up no link allowance.
                    !MiniAppPolicy.externalLinkAllowed(url) -> fail("invalid")
                    dialog != null -> fail("busy")
                    !gate.takeLink() -> fail("rate_limited")
                    else -> {
                        val host = MiniAppPolicy.linkHost(url)
                        if (host == null || url == null) fail("invalid") else {
                            dialog = MiniAppDialog.OpenLink(url, host) { allow ->
                                dialog = null
                                val nav = this@MiniAppSession.host.navigator
                                // ok only when the user allowed it, a navigator exists and
                                // openExternal returned true. Any other case replies cancelled.
                                if (allow && nav != null && nav.openExternal(url)) ok()
                                else fail("cancelled")
                            }
                        }
                    }
                }
            }

            "link.openInternal" -> {
                val url = p.str("url")
                // The !! on url relies on falconLinkAllowed rejecting null. ok is sent before the
                // session closes and the link opens.
                if (!MiniAppPolicy.falconLinkAllowed(url)) fail("not_allowed") else {
                    ok()
                    host.close(true)
                    host.navigator?.openFalconLink(url!!)
                }
            }

            "share.toChat" -> {
                // Text is trimmed first, so whitespace-only text fails. The accepted length is 1
                // to 1000 characters.
                val text = p.str("text")?.trim().orEmpty()
                val startParam = p.str("startParam")
                when {
                    text.isEmpty() || text.length > 1000 -> fail("invalid")
                    startParam != null && !MiniAppPolicy.startParamValid(startParam) -> fail("invalid")
                    dialog != null -> fail("busy")
                    // A share link can't be built without the bot username and the short name, so
                    // the call fails unsupported.
                    app.bot.username.isBlank() || app.shortName.isBlank() -> fail("unsupported")
                    else -> {
                        val link = MiniAppPolicy.shareLink(app.bot.username, app.shortName, startParam)
                        dialog = MiniAppDialog.Share(text, link) { sent ->
                            dialog = null
                            ok(buildJsonObject { put("ok", sent) })
                        }
                    }
                }
            }

            else -> fail("unsupported")
        }
    }

    /**
     * Reply for state.get: the current values, whatever the start script carried.
     */
    private fun stateJson(): JsonObject = buildJsonObject {
        put("colorScheme", MiniAppTheme.scheme(dark))
        put("themeParams", MiniAppTheme.json(dark))
        put("viewport", viewportJson(true))
        put("safeArea", safeArea.json())
        put("contentSafeArea", contentSafeArea.json())
        put("isExpanded", isExpanded)
        put("isFullscreen", isFullscreen)
        put("isVisible", visible)
    }

    /**
     * Checks in order: allowed, not yet sent, then data size in UTF-8 bytes. For example, a
     * 5,000-byte string fails too_large, an empty one fails invalid, and 4,096 bytes is accepted.
     */
    private fun sendData(p: JsonObject, ok: (JsonObject) -> Unit, fail: (String) -> Unit) {
        when {
            !launch.canSendData -> fail("unsupported")
            dataSent -> fail("not_allowed")
            else -> {
                val data = p.str("data")
                val size = data?.let { MiniAppPolicy.utf8Size(it) } ?: 0
                when {
                    data == null -> fail("invalid")
                    size == 0 -> fail("invalid")
                    size > 4096 -> fail("too_large")
                    else -> {
                        // Set before the request starts, so a second data.send while this one runs
                        // fails not_allowed.
                        dataSent = true
                        host.scope.launch {
                            runCatching { host.container.api.miniAppSendData(launch.launchId, data) }
                                .onSuccess {
                                    // On success the page gets its reply, then the session closes
                                    // and a notice confirms the send.
                                    ok(JsonObject(emptyMap()))
                                    host.close(true)
                                    Notices.show(host.container.appContext.getString(R.string.miniapp_data_sent))
                                }
                                .onFailure { e ->
                                    val code = (e as? MiniAppException)?.code
                                    // Only an unexpected exception or bot_off lets the page try
                                    // again. Other server codes keep further sends blocked for
                                    // this session.
                                    if (code == null || code == "bot_off") dataSent = false
                                    fail(when (code) {
                                        "data_too_large" -> "too_large"
                                        "too_many" -> "rate_limited"
                                        null -> "internal"
                                        else -> "not_allowed"
                                    })
                                    // These three refusals also show a notice.
                                    if (code == "stopped" || code == "launch_expired" || code == "launch_not_found") {
                                        Notices.show(MiniAppHost.refusalText(host.container.appContext, code))
                                    }
                                }
                        }
                    }
                }
            }
        }
    }

    private fun haptic(type: String, style: String?) {
        val wv = webView ?: return
        // Maps bridge haptic types to platform constants. An impact with no matching style uses
        // VIRTUAL_KEY, and any other type uses CLOCK_TICK.
        val feedback = when (type) {
            "impact" -> when (style) {
                "light", "soft" -> HapticFeedbackConstants.CLOCK_TICK
                "rigid" -> HapticFeedbackConstants.CONTEXT_CLICK
                "heavy" -> HapticFeedbackConstants.LONG_PRESS
                else -> HapticFeedbackConstants.VIRTUAL_KEY
            }
            "notification" -> when {
                // CONFIRM and REJECT exist only from API 30. Older devices and other notification
                // styles fall back to LONG_PRESS.
                Build.VERSION.SDK_INT >= 30 && style == "success" -> HapticFeedbackConstants.CONFIRM
                Build.VERSION.SDK_INT >= 30 && style == "error" -> HapticFeedbackConstants.REJECT
                else -> HapticFeedbackConstants.LONG_PRESS
            }
            else -> HapticFeedbackConstants.CLOCK_TICK
        }
        // Nothing happens when no WebView is attached.
        wv.performHapticFeedback(feedback)
    }

    // ---------- DOM dialogs (WebChromeClient) ----------

    internal fun jsAlert(message: String, done: () -> Unit): Boolean {
        // Returning false tells the caller no dialog was shown because one is already open. The
        // message is cut to 1000 characters.
        if (dialog != null) return false
        dialog = MiniAppDialog.JsAlert(message.take(1000)) {
            dialog = null
            done()
        }
        return true
    }

    internal fun jsConfirm(message: String, answer: (Boolean) -> Unit): Boolean {
        // Same as jsAlert: false when busy, message capped at 1000 characters. The answer reaches
        // the page's confirm once the user picks.
        if (dialog != null) return false
        dialog = MiniAppDialog.JsConfirm(message.take(1000)) { allow ->
            dialog = null
            answer(allow)
        }
        return true
    }

    internal fun offerExternal(url: String) {
        // Invalid, busy or rate-limited offers are dropped silently, since there is no page
        // request to fail.
        if (!MiniAppPolicy.externalLinkAllowed(url) || dialog != null || !gate.takeLink()) return
        val host = MiniAppPolicy.linkHost(url) ?: return
        dialog = MiniAppDialog.OpenLink(url, host) { allow ->
            dialog = null
            if (allow) this.host.navigator?.openExternal(url)
        }
    }

    // ---------- shell chrome actions ----------

    fun share() {
        // Prefers the card's own link; a blank one falls back to a share link built from the bot
        // username and short name.
        val link = app.link.ifBlank {
            null
        } ?: MiniAppPolicy.shareLink(app.bot.username, app.shortName, null)
        host.navigator?.shareText(link)
    }

    fun openBot() {
        // A blank bot id does nothing. Otherwise the session closes before the bot opens.
        val id = app.bot.id.ifBlank { null } ?: return
        host.close(true)
        host.navigator?.openBot(id)
    }

    fun block() {
        dialog = null
        val appId = app.id
        // Only a successful block closes the session. On failure a generic notice shows and the
        // app stays open.
        host.scope.launch {
            runCatching { host.container.api.miniAppBlock(appId, true) }
                .onSuccess { host.close(true) }
                .onFailure { Notices.show(host.container.appContext.getString(R.string.miniapp_err_generic)) }
        }
    }

    fun clearData() {
        dialog = null
        // The cache is cleared while the view still exists, before releaseWebView destroys it.
        // Stored data for this profile and these origins is then wiped, and the key bump rebuilds
        // a fresh view.
        webView?.let { runCatching { it.clearCache(true) } }
        releaseWebView()
        MiniAppStorage.wipeApp(profileName, origins)
        ready = false
        webViewKey++
    }

    companion object {
        /**
         * Fallback delay before leaving loading without app.ready, and the minimum spacing between
         * viewport events.
         */
        const val READY_TIMEOUT_MS = 10_000L
        const val VIEWPORT_INTERVAL_MS = 100L
    }
}
