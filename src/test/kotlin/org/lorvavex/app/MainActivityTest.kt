package org.lorvavex.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf

/** The program's start through MainActivity: sign-in or tabs, a notification tap, an invite link. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun text(id: Int) = Shell.app.getString(id)

    @Before fun start() {
        Shell.pointAtServer()
        FakeKeyStore.install()
        // The notification ask is answered, so only the screen under test shows.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun withNoStoredTokenTheSignInShows() {
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.auth_tagline)), 30_000)
            assertEquals(0, compose.onAllNodesWithText(text(R.string.tab_settings)).fetchSemanticsNodes().size)
        }
    }

    @Test fun afterSigningInTheFourTabsShowAndSwitch() {
        val me = Shell.name("tabs")
        TestServer.register(me, password = "secret123")
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.phone1_sign_in_password)), 30_000)
            compose.onNodeWithText(text(R.string.phone1_sign_in_password)).performClick()
            compose.onNodeWithTag("auth.username").performTextInput(me)
            compose.onNodeWithTag("auth.password").performTextInput("secret123")
            compose.onNodeWithTag("auth.submit").performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_contacts)), 30_000)
            compose.onNodeWithText(text(R.string.tab_calls)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.calls_title)))
            compose.onNodeWithText(text(R.string.tab_contacts)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.contacts_title)))
            compose.onNodeWithText(text(R.string.tab_settings)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(me), 10_000)
            compose.onNodeWithText(text(R.string.tab_chats)).performClick()
            compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.a11y_new_message)))
        }
    }

    @Test fun aNotificationTapWithChatIdOpensThatChat() {
        val peer = Shell.name("peer")
        val (_, peerId) = TestServer.register(peer)
        val (token, _) = Shell.signIn(Shell.name("tap"))
        val chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$peerId"}""")["id"]!!.jsonPrimitive.content
        val tap = Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        Shell.launch(tap).use {
            compose.waitUntilAtLeastOneExists(hasText(peer), 30_000)
        }
    }

    @Test fun anInviteLinkOpensTheJoinSheet() {
        val (owner, _) = TestServer.register(Shell.name("owner"))
        val title = Shell.name("Club")
        val chatId = Shell.api(owner, "POST", "/chats/channel", """{"name":"$title","memberIds":[]}""")["id"]!!.jsonPrimitive.content
        val code = Shell.api(owner, "POST", "/chats/$chatId/invite-links", """{"name":null,"expiresAt":null,"maxUses":null}""")["code"]!!.jsonPrimitive.content
        Shell.signIn(Shell.name("guest"))
        Shell.launch(Intent(Intent.ACTION_VIEW, Uri.parse("vortex://join/$code"), Shell.app, MainActivity::class.java)).use {
            compose.waitUntilAtLeastOneExists(hasText(title), 30_000)
        }
    }
}
