/*
 * The in-memory server replacement in stubs/ (a stand-in for the app's real server, which can't be had),
 * written from shared/PROTOCOL.md: HTTP under /api, uploads served under /uploads/, and Socket.IO (v4,
 * websocket) at the same address. It listens on 127.0.0.1 only, on the port given (0 = a free one).
 * Start: `main(port)` from the command line, or StubServer.start(port) in-process (the test harness).
 */
package org.lorvavex.stubs.server

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import kotlin.concurrent.thread

object StubServer {
    private var server: MockWebServer? = null

    /** Starts the server once (later calls return the same port) and gives its port. */
    @JvmStatic
    @Synchronized
    fun start(port: Int): Int {
        server?.let { return it.port }
        ApiRoutes.install()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                if (path.startsWith("/socket.io")) return MockResponse().withWebSocketUpgrade(Hub.listener)
                return handleHttp(request)
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        // MockWebServer keeps every request for takeRequest(); drop them so uploads don't pile up.
        thread(isDaemon = true, name = "stub-server-drain") { while (true) runCatching { s.takeRequest() } }
        server = s
        Log.info("listening on http://127.0.0.1:${s.port} (API under /api, Socket.IO at /socket.io/)")
        return s.port
    }

    /** Silences the log (the test harness sets it). */
    @JvmStatic
    fun setQuiet(quiet: Boolean) { Log.quiet = quiet }

    /** The last code "sent" by SMS to a phone (the log has it too; tests read it here). */
    @JvmStatic
    fun smsCode(phone: String): String? = synchronized(Store) { AuthRoutes.codes.values.lastOrNull { it.phone == phone }?.code }

    /** The current TOTP code for a 2FA secret (what an authenticator app would show). */
    @JvmStatic
    fun totp(secret: String): String = AuthRoutes.totp(secret, System.currentTimeMillis() / 30_000)

    /** A username with [prefix] that nobody has yet. */
    @JvmStatic
    fun unique(prefix: String): String = synchronized(Store) {
        generateSequence(1) { it + 1 }.map { "$prefix$it" }.first { Store.userByName(it) == null }
    }

    /** The push tokens registered for a user (tests read them here). */
    @JvmStatic
    fun devices(userId: String): List<String> = synchronized(Store) { SocialRoutes.devices.filterValues { it == userId }.keys.toList() }

    /** Sets what GET /app/version answers (a test-only call; [url] null answers no link). */
    @JvmStatic
    fun setAppVersion(url: String?, latest: Int, minimum: Int) = synchronized(Store) {
        MiscRoutes.version = j("url" to url, "latest" to latest, "minimum" to minimum)
    }

    /** The crash reports received so far, as JSON texts. */
    @JvmStatic
    fun crashReports(): List<String> = synchronized(Store) { MiscRoutes.crashes.map { it.toString() } }

    /** The call reports received so far, as JSON texts. */
    @JvmStatic
    fun callReports(): List<String> = synchronized(Store) { MiscRoutes.callReports.map { it.toString() } }

    @JvmStatic
    fun url(): String = "http://127.0.0.1:${server?.port ?: error("not started")}"
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    StubServer.start(port)
    Thread.currentThread().join()
}
