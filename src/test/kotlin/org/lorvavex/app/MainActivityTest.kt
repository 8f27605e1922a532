/*
 * Drives MainActivity under Robolectric against the test server through Shell, and waits on
 * Compose semantics for texts taken from string resources. Every test begins in start() with no
 * stored session and ends in stop(), so tests do not depend on each other's accounts. An account
 * is either signed in through the form or stored beforehand with Shell.signIn. Launch intents
 * carry a "chatId" extra, as a notification tap's would.
 */
package org.lorvavex.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.ui.auth.openLegacy
import org.lorvavex.app.ui.auth.tap
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf

/** The program's start through MainActivity: sign-in or tabs, a notification tap, an invite link. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * The empty rule starts no activity; Shell.launch starts one, and the rule then reads that
     * activity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Expected texts come from the app's resources, so they follow the strings and not literals.
     */
    private fun text(id: Int) = Shell.app.getString(id)

    /** Waits for [matcher]; on a timeout the failure names what the screen held. */
    private fun waitFor(matcher: SemanticsMatcher, timeout: Long = 5_000) {
        // The default wait is 5 s; first screens after a launch get 30 s.
        try { compose.waitUntilAtLeastOneExists(matcher, timeout) }
        catch (e: ComposeTimeoutException) { throw AssertionError("${e.message}\nscreen: ${Shell.screenText(compose)}") }
    }

    /**
     * Matches the editable node whether the tag sits on the field itself or on a container around
     * it.
     */
    private fun field(tag: String) = compose.onNode(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))))

    @Before fun start() {
        Shell.pointAtServer()
        // Installed before the token store is cleared below, since the store seals with it.
        FakeKeyStore.install()
        // A session left by an earlier test in this JVM is dropped, as on a fresh install.
        runBlocking { Shell.app.container.tokens.clear() }
        // The notification ask is answered, so only the screen under test shows.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Clearing the session here, as well as in start(), stops the app's background work from
     * leaving a session for the next test.
     */
    @After fun stop() = Shell.stop()

    @Test fun withNoStoredTokenTheSignInShows() {
        Shell.launch().use {
            waitFor(hasText(text(R.string.auth_tagline)), 30_000)
            // Zero Settings tab nodes shows that the tabs are not drawn under the sign-in screen.
            assertEquals(0, compose.onAllNodesWithText(text(R.string.tab_settings)).fetchSemanticsNodes().size)
        }
    }

    @Test fun afterSigningInTheFourTabsShowAndSwitch() {
        val me = Shell.name("tabs")
        TestServer.register(me, password = "secret123")
        Shell.launch().use {
            waitFor(hasText(text(R.string.phone1_sign_in_password)), 30_000)
            compose.onNodeWithText(text(R.string.phone1_sign_in_password)).performClick()
            field("auth.username").performTextInput(me)
            field("auth.password").performTextInput("secret123")
            // The button is scrolled into view first, because the form can reach past the 891dp
            // screen.
            compose.onNodeWithTag("auth.submit").performScrollTo().performClick()
            // The Contacts tab text appearing marks a finished sign-in.
            waitFor(hasText(text(R.string.tab_contacts)), 30_000)
            compose.onNodeWithText(text(R.string.tab_calls)).performClick()
            waitFor(hasText(text(R.string.calls_title)))
            compose.onNodeWithText(text(R.string.tab_contacts)).performClick()
            waitFor(hasText(text(R.string.contacts_title)))
            compose.onNodeWithText(text(R.string.tab_settings)).performClick()
            // Settings shows the signed-in user's name, which loads more slowly, so the wait is 10
            // s.
            waitFor(hasText(me), 10_000)
            compose.onNodeWithText(text(R.string.tab_chats)).performClick()
            waitFor(hasText(text(R.string.chats_search_placeholder)))
        }
    }

    @Test fun aNotificationTapWithChatIdOpensThatChat() {
        val peer = Shell.name("peer")
        val (_, peerId) = TestServer.register(peer)
        // Signs in without the UI, so the launch below goes straight past sign-in.
        val (token, _) = Shell.signIn(Shell.name("tap"))
        // Creates the personal chat with the peer through the HTTP API and keeps its id.
        val chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$peerId"}""")["id"]!!.jsonPrimitive.content
        val tap = Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId)
        Shell.launch(tap).use {
            waitFor(hasTestTag("chat.screen"), 30_000)
            waitFor(hasText(peer))
        }
    }

    @Test fun aTapWhileSignedOutWaitsOnTheServerSettings() {
        // With no stored session, the "gone" id cannot be opened, and sign-in stays up.
        val notification = Intent(Shell.app, MainActivity::class.java).putExtra("chatId", "gone")
        Shell.launch(notification).use {
            compose.openLegacy()
            // The server row's text is R.string.auth_server formatted with AppConfig.serverUrl.
            compose.tap(hasText(Shell.app.getString(R.string.auth_server, AppConfig.serverUrl)))
            waitFor(hasText(text(R.string.server_address)), 10_000)
            // After idling, the server settings must still show, so the pending chatId does not
            // navigate away from them.
            compose.waitForIdle()
            waitFor(hasText(text(R.string.server_address)))
        }
    }
}
