package org.lorvavex.app.miniapp

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

/**
 * The transport seam: AndroidX WebMessageListener, post-time origin checked.
 * Every parsed message is validated (frame, origin, byte size, budget) before
 * it is handled; a refused message with a known id answers not_allowed.
 */
class MiniAppBridge(
    private val session: MiniAppSession
) : WebViewCompat.WebMessageListener {

    companion object {
        /** The JS-visible object name on a mini-app surface. */
        const val OBJECT_NAME = "FalconBridgeAndroid"
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        // Reading the data may throw. A failure counts as missing data.
        val data = runCatching { message.data }.getOrNull()
        // Missing or oversized data is dropped without any reply.
        if (data == null || data.length > MiniAppPolicy.MAX_MESSAGE_BYTES) return
        val parsed = MiniAppProtocol.parse(data)
        val isCall = parsed is MiniAppProtocol.Parsed.Call
        val id = when (parsed) {
            is MiniAppProtocol.Parsed.Call -> parsed.call.id
            is MiniAppProtocol.Parsed.Bad -> parsed.id
        }
        // The budget check runs last, so its allowance is used only by calls that passed the
        // policy check.
        if (MiniAppPolicy.incomingRefusal(
                isMainFrame = isMainFrame,
                sourceOrigin = sourceOrigin.toString(),
                pageUrl = view.url,
                origins = session.origins,
                sizeBytes = MiniAppPolicy.utf8Size(data)
            ) == null && isCall && session.gate.takeMessage()
        ) {
            val call = parsed.call
            // The hello call skips session.handle. It gets its ok before the session receives the
            // reply proxy.
            if (call.method == "bridge.hello") {
                // A failed post still lets the hello reach the session.
                runCatching { replyProxy.postMessage(MiniAppProtocol.ok(call.id)) }
                session.onHello(replyProxy)
                return
            }
            session.handle(call, replyProxy) { reply ->
                runCatching { replyProxy.postMessage(reply) }
            }
            return
        }
        // Refused, over budget or malformed: answer when the id is known.
        if (id != null) {
            // A malformed message with no readable id gets no reply.
            runCatching { replyProxy.postMessage(MiniAppProtocol.fail(id, "not_allowed")) }
        }
    }
}
