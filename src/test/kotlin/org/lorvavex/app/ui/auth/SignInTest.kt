/*
 * Drives the username and password sign-in, registration, server choice, second factor and
 * sign-out through the Compose UI of a launched app, against the stub server. Each test first
 * resets the session in signedOut, makes its accounts through TestServer or Shell, then launches
 * the app and steps through the screens with tap, type and waitFor. Results are checked in the
 * token store or against the server. The top-level helpers and AuthTickets are internal and also
 * used by the phone sign-in tests. Keep that in mind before changing their timeouts or matching.
 */
package org.lorvavex.app.ui.auth

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.R
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.Shell
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Username/password sign-in, registration, the second factor and sign-out, from MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class SignInTest {
    /**
     * The empty rule launches no activity of its own; each test launches one with Shell.launch,
     * and the rule finds its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The token store outlives one app, so without this reset a test could start already signed in
     * from an earlier test.
     */
    @Before fun start() = signedOut()

    /**
     * The account is made through the API with a known password, so only the UI sign-in is under
     * test here.
     */
    @Test fun passwordSignInRefusesAWrongPasswordThenSignsIn() {
        val me = Shell.name("pw")
        TestServer.register(me, password = "right123")
        Shell.launch().use {
            compose.openLegacy()
            compose.type("auth.username", me)
            compose.type("auth.password", "wrong123")
            compose.tap(hasTestTag("auth.submit"))
            compose.waitFor(ServerText.translate(Shell.app, "Неверное имя пользователя или пароль"))
            // The refused attempt must leave no token stored; the token store is read inside
            // runBlocking.
            assertNull(runBlocking { Shell.app.container.tokens.current() })
            // clear replaces the wrong password instead of appending to it.
            compose.type("auth.password", "right123", clear = true)
            compose.tap(hasTestTag("auth.submit"))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    @Test fun registrationNeedsTheTermsThenSignsIn() {
        val me = Shell.name("reg")
        Shell.launch().use {
            compose.openLegacy()
            compose.tap(hasText(text(R.string.auth_tab_register)))
            // The register form's text fields are taken in tree order as username, display name,
            // password and its repeat; reordering the form breaks these indexes.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(me)
            fields[1].performTextInput("Reg Person")
            fields[2].performTextInput("secret123")
            fields[3].performTextInput("secret123")
            // Submit stays disabled with every field filled until the single toggleable (the
            // terms) is ticked on the next line.
            compose.onNodeWithTag("auth.submit").assertIsNotEnabled()
            compose.tap(isToggleable())
            compose.tap(hasTestTag("auth.submit"))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    @Test fun theServerIsChosenFromTheSignInScreen() {
        Shell.launch().use {
            compose.openLegacy()
            // The server row's text is auth_server formatted with the current AppConfig.serverUrl,
            // so it matches whatever address the test run points at.
            compose.tap(hasText(Shell.app.getString(R.string.auth_server, AppConfig.serverUrl)))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_address)), 10_000)
            // An address without a secure scheme is refused with server_https_required, and the
            // dialog stays open for the next try.
            compose.onNode(hasSetTextAction()).performTextReplacement("localhost:9")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitFor(text(R.string.server_https_required))
            compose.onNode(hasSetTextAction()).performTextReplacement("chat.example.org")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitFor(Shell.app.getString(R.string.auth_server, "https://chat.example.org"))
            // A scheme typed with a capital, as keyboards do, is taken and kept in lower case.
            compose.tap(hasText(Shell.app.getString(R.string.auth_server, "https://chat.example.org")))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_address)), 10_000)
            compose.onNode(hasSetTextAction()).performTextReplacement("Https://chat.example.net")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitFor(Shell.app.getString(R.string.auth_server, "https://chat.example.net"))
        }
    }

    @Test fun twoFactorCodeAfterThePasswordAndADeadTicketStartsOver() {
        val me = Shell.name("tfa")
        // Two-step sign-in is turned on through the API first: setup returns the secret, and
        // enable is confirmed with the TOTP code current for it.
        val (token, _) = TestServer.register(me, password = "secret123")
        val secret = Shell.api(token, "POST", "/auth/2fa/setup")["secret"]!!.jsonPrimitive.content
        Shell.api(token, "POST", "/auth/2fa/enable", """{"code":"${TestServer.totp(secret)}"}""")
        Shell.launch().use {
            compose.openLegacy()
            compose.type("auth.username", me)
            compose.type("auth.password", "secret123")
            compose.tap(hasTestTag("auth.submit"))
            compose.waitFor(text(R.string.auth_two_factor_title))
            // The ticket dies on the server (as after its ten minutes): the code is refused with 401.
            AuthTickets.clear()
            // The UI ticket is gone, so even a correct code must be refused as expired.
            compose.onNode(hasSetTextAction()).performTextInput(TestServer.totp(secret))
            compose.tap(hasText(text(R.string.auth_confirm)))
            compose.waitFor(text(R.string.auth_error_code_expired))
            // The username and password are still filled in, so submit alone starts over and gets
            // a fresh ticket from the server.
            compose.tap(hasTestTag("auth.submit"))
            compose.waitFor(text(R.string.auth_two_factor_title))
            compose.onNode(hasSetTextAction()).performTextInput(TestServer.totp(secret))
            compose.tap(hasText(text(R.string.auth_confirm)))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    /**
     * login opens a second session for the same account, standing for another device; its token is
     * checked only at the end.
     */
    @Test fun signOutGoesBackToSignInAndSignOutEverywhereEndsTheOtherSessions() {
        val me = Shell.name("out")
        Shell.signIn(me)
        val other = login(me, "secret123")
        Shell.launch().use {
            compose.settingsRow(me, R.string.settings_logout)
            compose.confirm(R.string.settings_logout_confirm)
            // openLegacy waits for the welcome step, which is the proof that sign-out led back to
            // signing in.
            compose.openLegacy()
            assertNull(runBlocking { Shell.app.container.tokens.current() })
            compose.type("auth.username", me)
            compose.type("auth.password", "secret123")
            compose.tap(hasTestTag("auth.submit"))
            // Sign-in goes straight on to Settings here, so settingsRow's wait for the tabs also
            // waits for the sign-in to finish.
            compose.settingsRow(me, R.string.settings_logout_everywhere)
            compose.confirm(R.string.settings_logout_everywhere_confirm)
            compose.waitFor(text(R.string.settings_logout_everywhere_done))
            // The app's own session is not checked; only the other device's token must now be
            // refused with 401.
            assertEquals(401, status(other, "/auth/me"))
        }
    }

    private fun text(id: Int) = Shell.app.getString(id)

    /** Opens the Settings tab (signed in as [me]) and taps the row titled [title]. */
    private fun ComposeTestRule.settingsRow(me: String, title: Int) {
        // The matcher is built once and used both to scroll and to tap.
        val row = hasText(text(title))
        waitFor(text(R.string.tab_settings))
        tap(hasText(text(R.string.tab_settings)))
        // Waiting for the username shows the Settings page has loaded its account data before it
        // is searched.
        waitFor(me)
        // The settings list is the lazy list that can reach the row.
        val lists = onAllNodes(hasScrollToNodeAction())
        // performScrollToNode fails on a list that does not hold the row; runCatching skips it,
        // and the loop stops at the first list that scrolls.
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(row) }.isSuccess) break
        tap(row)
    }

    /** Taps the confirm sheet's button, whose text may repeat the row under the sheet. */
    private fun ComposeTestRule.confirm(label: Int) {
        // The sheet is open only when the label shows at least twice, once on the row beneath and
        // once on the sheet's button.
        waitUntil(10_000) { onAllNodes(hasText(text(label))).fetchSemanticsNodes().size >= 2 }
        // The last match in the semantics tree is taken as the sheet's button, which is composed
        // above the row.
        onAllNodes(hasText(text(label))).onLast().performClick()
    }

    /** A second session of [name], as another device signs in. */
    private fun login(name: String, password: String): String {
        // Reading inputStream throws when the server answers 400 or more, so a refused login fails
        // the test there.
        val conn = URL("${TestServer.url}/api/auth/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write("""{"username":"$name","password":"$password"}""".toByteArray()) }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        return Json.parseToJsonElement(body).jsonObject["token"]!!.jsonPrimitive.content
    }

    /** Status of an authenticated GET. */
    private fun status(token: String, path: String): Int {
        // The request is a plain GET. Reading responseCode sends it, and the body is never read.
        val conn = URL("${TestServer.url}/api$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        return conn.responseCode
    }
}

/** The app pointed at the server replacement, notifications allowed, and no session left from an earlier test of
 *  this JVM (the token store outlives one app). */
internal fun signedOut() {
    // Notifications are granted up front, and FakeKeyStore is installed before the clear, so the
    // token store is cleared with the fake key store in place.
    Shell.pointAtServer()
    shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    FakeKeyStore.install()
    runBlocking { Shell.app.container.tokens.clear() }
}

/** Waits for [text] on screen. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.waitFor(text: String) = waitUntilAtLeastOneExists(hasText(text), 30_000)

/** From the welcome step to the username and password form. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.openLegacy() {
    // The welcome step may wait on the app's first load, hence 30 s; the form after the tap gets
    // only 10 s.
    waitUntilAtLeastOneExists(hasTestTag("welcome.password"), 30_000)
    tap(hasTestTag("welcome.password"))
    waitUntilAtLeastOneExists(hasTestTag("auth.submit"), 10_000)
}

/** Taps the node [matcher] finds once it shows, scrolled into view first where it sits in a scrolling column. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.tap(matcher: SemanticsMatcher) {
    // A node that is not yet composed is waited on for up to 10 s before any action.
    waitUntilAtLeastOneExists(matcher, 10_000)
    // performScrollTo throws when the node has no scrollable ancestor; runCatching lets the click
    // go ahead without a scroll.
    runCatching { onNode(matcher).performScrollTo() }
    onNode(matcher).performClick()
}

/** Types into the text field inside the box tagged [tag]. */
internal fun ComposeTestRule.type(tag: String, value: String, clear: Boolean = false) {
    // The tag may be on the field itself or on a box around it. onNode needs exactly one match, so
    // two fields under one tag fail here.
    val field = onNode(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))))
    // Without clear the text is added to what the field already holds.
    if (clear) field.performTextReplacement(value) else field.performTextInput(value)
}

/** The server replacement's pending sign-in tickets (2FA, password, sign-up), reached through its class loader. */
internal object AuthTickets {
    /**
     * Reading TestServer.url first starts the server. AuthRoutes is then loaded from the same
     * system class loader and reached through its Kotlin object INSTANCE.
     */
    private val routes: Any by lazy {
        TestServer.url
        ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.AuthRoutes").getField("INSTANCE").get(null)
    }

    /**
     * The server's own map is emptied in place, so every pending ticket, of any kind, is dropped
     * at once.
     */
    fun clear() = (routes.javaClass.getMethod("getTickets").invoke(routes) as MutableMap<*, *>).clear()

    /** The id of the newest QR sign-in. */
    fun lastQr(): String? = (routes.javaClass.getMethod("getQrs").invoke(routes) as Map<*, *>).keys.lastOrNull() as String?
}
