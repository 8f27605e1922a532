/*
 * Builds a locked-down WebView for one mini-app session and ties its callbacks to that session's
 * state. create applies restrictive settings, optionally binds a named WebView profile, and
 * installs both clients. It installs the session bridge and loads the launch URL only after all of
 * that, and only if the profile step succeeded. GuardClient checks navigations and page starts
 * against MiniAppPolicy with session.origins and sends off-origin links to session.offerExternal.
 * It also turns main-frame, certificate and renderer failures into session state, while
 * ChromeClient denies permissions, file picking, prompts and popups.
 */
package org.lorvavex.app.miniapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.MotionEvent
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat

object MiniAppWebViews {
    /** Build one mini-app WebView. When the execution target cannot be
     * honoured (exact profile on a WebView too old to support it) the view is
     * returned marked as failed and nothing is loaded — fail closed, never
     * silently fall back. */
    fun create(context: Context, session: MiniAppSession, profileName: String?): WebView {
        val view = WebView(context)
        // True when no profile is requested; otherwise profiles must be supported and both calls
        // must succeed. runCatching turns any exception into false, so a named profile on a
        // WebView without profile support yields false. It runs right after construction, before
        // the view is otherwise used.
        var profileOk = profileName == null ||
                (MiniAppStorage.profilesSupported() &&
                    runCatching {
                        ProfileStore.getInstance().getOrCreateProfile(profileName)
                        WebViewCompat.setProfile(view, profileName)
                    }.isSuccess)

        view.settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(true) // window.open → onCreateWindow denial
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            safeBrowsingEnabled = true
            // Keeps the engine's default user agent and appends the mini-app tokens after it.
            userAgentString = "$userAgentString LorvaVex/1.0 MiniApp/1"
        }
        // Third-party cookies are turned off for this view only; runCatching keeps a CookieManager
        // failure from aborting creation.
        runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(view, false) }
        // This setting is process-wide, so the most recently created session's inspectable flag
        // applies to every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(session.launch.inspectable)
        // getValue throws if the theme map for session.dark has no bg_color entry.
        view.setBackgroundColor(MiniAppTheme.argb(MiniAppTheme.params(session.dark).getValue("bg_color")))

        // Every download request is swallowed without action.
        view.setDownloadListener { _, _, _, _, _ -> } // no downloads in a mini-app
        // Only down and up events reach session.gate.touched(). Returning false leaves the event
        // for the WebView to handle normally.
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN ||
                event.actionMasked == MotionEvent.ACTION_UP) {
                session.gate.touched()
            }
            false
        }

        view.webViewClient = GuardClient(session)
        view.webChromeClient = ChromeClient(session)

        // When the profile could not be bound, the view already has both clients but gets no
        // bridge and no URL.
        if (!profileOk) {
            // Fail closed.
            session.loadFailed = true
            return view
        }
        // The bridge is installed before loadUrl, so whatever it attaches is in place before the
        // launch page starts loading.
        session.installBridge(view)
        view.loadUrl(session.launch.url)
        return view
    }

    /**
     * Returns true from the override hooks to cancel a load and false to let it proceed.
     */
    private class GuardClient(private val session: MiniAppSession) : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest,
        ): Boolean = decide(request.url?.toString(), request.isForMainFrame)

        /** true = cancel the load. */
        private fun decide(url: String?, mainFrame: Boolean): Boolean =
            when (val d = MiniAppPolicy.navigation(url, mainFrame, session.origins)) {
                MiniAppPolicy.Navigation.Allow -> false
                MiniAppPolicy.Navigation.Block -> true
                is MiniAppPolicy.Navigation.External -> {
                    // The session is offered the external URL, and the in-view load is still
                    // cancelled.
                    session.offerExternal(d.url)
                    true
                }
            }

        /**
         * Catches documents that arrive through redirects, which shouldOverrideUrlLoading may not
         * be asked about.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Redirect-into-deny backstop: never keep a deny-listed document.
            if (!MiniAppPolicy.isAllowed(url, session.origins)) {
                view.stopLoading()
                if (MiniAppPolicy.externalLinkAllowed(url)) session.offerExternal(url!!)
                // Returns to the previous page when history exists. With no history, the launch
                // load itself is marked failed.
                if (view.canGoBack()) view.goBack() else session.loadFailed = true
                return
            }
            session.onPageStarted()
        }

        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError,
        ) {
            // Subresource errors are ignored; only a failing top-level document marks the session.
            if (request.isForMainFrame) session.loadFailed = true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Never proceed past a certificate error; only errors without a URL
            // or on an allowed origin mark the load as failed.
            handler.cancel()
            // A certificate error on a disallowed origin is cancelled quietly without failing the
            // session. An error with no URL, or on an allowed origin, falls through and marks the
            // load failed.
            if (error.url != null && !MiniAppPolicy.isAllowed(error.url, session.origins)) {
                return
            }
            session.loadFailed = true
        }

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
            // No client certificates, ever.
            request.cancel()
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView, handler: HttpAuthHandler, host: String?, realm: String?,
        ) {
            handler.cancel()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            session.rendererGone()
            // By returning true the app takes over handling, and this WebView instance can no
            // longer be used afterwards.
            return true // never crash the app over a renderer death
        }
    }

    private class ChromeClient(private val session: MiniAppSession) : WebChromeClient() {
        /**
         * Every permission request, such as camera or microphone, is refused.
         */
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback,
        ) {
            // Denies the origin, and retain=false means the decision is not remembered.
            callback.invoke(origin, false, false)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Passing null reports a cancelled pick. Returning true tells the WebView the callback
            // was consumed.
            filePathCallback.onReceiveValue(null) // no file picking
            return true
        }

        /// window.open / target=_blank: user-gesture links to allowed origins
        /// load in place, others leave via the consented external path; the
        /// popup itself is always denied.
        override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?,
        ): Boolean {
            // The hit-test carries the link target for gesture window.open().
            if (isUserGesture) {
                // The hit-test describes the last touched element; for SRC_ANCHOR_TYPE, extra
                // holds the link URL. Other hit types, or taps without a gesture, open nothing.
                val hit = view.hitTestResult
                if (hit.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    hit.extra?.let { url ->
                        if (MiniAppPolicy.isAllowed(url, session.origins)) view.loadUrl(url)
                        else session.offerExternal(url)
                    }
                }
            }
            return false // transport never handed off → popup denied
        }

        /// Dialogs only for allowed origins and only when the session shows
        /// them; otherwise the dialog is cancelled.
        override fun onJsAlert(
            view: WebView, url: String?, message: String?, result: JsResult,
        ): Boolean {
            // Short-circuits: a disallowed URL cancels without calling jsAlert. If jsAlert returns
            // false the dialog is cancelled; otherwise its callback confirms later. Either way the
            // result is completed by this code.
            if (!MiniAppPolicy.isAllowed(url, session.origins) ||
                !session.jsAlert(message.orEmpty()) { result.confirm() }) result.cancel()
            return true
        }

        override fun onJsConfirm(
            view: WebView, url: String?, message: String?, result: JsResult,
        ): Boolean {
            // Same gating as onJsAlert. When the session shows the dialog, its boolean answer maps
            // to confirm or cancel.
            if (!MiniAppPolicy.isAllowed(url, session.origins) ||
                !session.jsConfirm(message.orEmpty()) { ok ->
                    if (ok) result.confirm() else result.cancel()
                }) result.cancel()
            return true
        }

        override fun onJsPrompt(
            view: WebView, url: String?, message: String?, defaultValue: String?,
            result: JsPromptResult,
        ): Boolean {
            result.cancel() // no prompts, ever
            return true
        }

        override fun onJsBeforeUnload(
            view: WebView, url: String?, message: String?, result: JsResult,
        ): Boolean {
            // Always confirms, so a page cannot hold navigation with a leave-page dialog.
            result.confirm()
            return true
        }

        /**
         * Returning true marks console messages as handled, suppressing the WebView's default
         * logging.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = true
    }
}
