package org.lorvavex.app

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.ui.stories.viewers.StoriesConfigStore
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.ui.common.InAppBanners
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf

/** Starts the program as Android would, against the server replacement, and reads its screen. */
internal object Shell {
    val app: FalconApp get() = ApplicationProvider.getApplicationContext()

    private var seq = 0

    /** A user name not yet taken in this JVM. */
    fun name(prefix: String) = "${prefix}_${System.nanoTime() % 1_000_000_000}_${seq++}"

    /** Points the app at the server replacement through its own server setting. */
    fun pointAtServer() = runBlocking { AppConfig.set(app, TestServer.url) }

    /** Registers [name] on the server and stores its session, as a finished sign-in leaves it. */
    fun signIn(name: String): Pair<String, String> {
        val (token, id) = TestServer.register(name)
        // Robolectric has no AndroidKeyStore; the token store seals with this one.
        FakeKeyStore.install()
        runBlocking { app.container.tokens.save(token, id) }
        // The new account asks the server's bot, channel and story features anew. Those stores live as long as
        // the JVM, and so may a fetch an earlier test's app left under a store's lock: one waiting on the main
        // looper ends there; one whose dispatcher went with its test never does, and its lock is given back.
        for (store in listOf(BotsSupport, ChannelsFeature, StoriesConfigStore)) {
            val lock = store.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(store) as Mutex
            if (!idleWhile(5_000) { lock.isLocked }) lock.unlock()
        }
        return token to id
    }

    /** One client for every call, so its few kept-alive connections are reused rather than piling up on the server. */
    private val http = OkHttpClient()

    /** One authenticated call to the server's HTTP API (any verb, PATCH too); its answer may be a list. */
    fun call(token: String, verb: String, path: String, body: String = "{}"): JsonElement {
        val request = Request.Builder().url("${TestServer.url}/api$path").header("Authorization", "Bearer $token")
            .method(verb, if (verb == "GET") null else body.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { r ->
            val text = r.body!!.string()
            check(r.code == 200) { "$verb $path: ${r.code} $text" }
            return Json.parseToJsonElement(text)
        }
    }

    /** [call] for an answer that is an object. */
    fun api(token: String, verb: String, path: String, body: String = "{}"): JsonObject = call(token, verb, path, body).jsonObject

    /** Ends this test's app and its session: the session store outlives a test in this JVM, and
     *  the app's socket and background work (a renewed token) would otherwise write into it. */
    fun stop() {
        runCatching { app.container.socket.disconnect() }
        app.container.scope.cancel()
        runBlocking { app.container.tokens.clear() }
        // The process lifecycle is shared too: a foregrounding left here would start the next app foregrounded.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /**
     * The process comes to the foreground, as Android reports it once an activity starts (Robolectric
     * runs no InitializationProvider, so ProcessLifecycleOwner hears nothing by itself); the app then
     * connects its socket on the main thread, which this lets run.
     */
    fun online() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // A foregrounding left over from an earlier test is ended first, so this app hears its own.
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        check(idleWhile(15_000) { !Shell.app.container.socket.connected.value }) { "socket never connected" }
    }

    /** Runs the main looper, where the app's work resumes, while [busy] holds, for up to [ms]; whether it ended. */
    private fun idleWhile(ms: Long, busy: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (busy()) {
            if (System.currentTimeMillis() >= end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return true
    }

    /** Waits for [done], something on the server or in the app, running the main looper meanwhile. */
    fun waitOnServer(rule: ComposeTestRule, done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Waits until the app has had no server call running for a while: a reload begun by a reconnect has landed. */
    fun settle() {
        val calls = app.container.api.client.dispatcher
        val end = System.currentTimeMillis() + 15_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (calls.runningCallsCount() == 0) quiet + 1 else 0
            Thread.sleep(50)
        }
    }

    /** Banners and notices are process-wide: one left by an earlier test's app would cover this one's screen. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        InAppBanners.hide(); Notices.hide()
        return ActivityScenario.launch(intent)
    }

    /** The texts of the Compose tree, every window, top to bottom. */
    fun screenText(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).flatMap(::texts)

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
