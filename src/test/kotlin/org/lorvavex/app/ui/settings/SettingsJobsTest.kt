package org.lorvavex.app.ui.settings

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.NightMode
import org.lorvavex.app.testing.TestServer
import org.lorvavex.app.ui.auth.type
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The settings jobs, from MainActivity's Settings tab against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var me: String
    private lateinit var token: String

    private fun text(id: Int) = Shell.app.getString(id)

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me = Shell.name("set")
        token = Shell.signIn(me).first
    }

    @After fun back() = Shell.pointAtServer()

    /** Opens the Settings tab and then the home row [row] (scrolled to first). */
    private fun openRow(row: SemanticsMatcher) {
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
        compose.onNodeWithText(text(R.string.tab_settings)).performClick()
        compose.waitUntilAtLeastOneExists(hasText(me), 10_000)
        // The list is the only scrollable here; my name's header leaves the tree once it scrolls away.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
        compose.onNode(row).performClick()
    }

    private fun openRow(title: String) = openRow(hasText(title))

    private fun fields(): List<SemanticsNodeInteraction> =
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.map { compose.onAllNodes(hasSetTextAction())[it] }

    /** The text input inside the field row tagged [tag]. */
    private fun field(tag: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    private fun meOnServer() = Shell.api(token, "GET", "/auth/me")["user"]!!.jsonObject

    private fun loginStatus(password: String): Int {
        val conn = URL("${TestServer.url}/api/auth/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write("""{"username":"$me","password":"$password"}""".toByteArray()) }
        return conn.responseCode
    }

    @Test fun theServerChoiceTakesOnlyHttpsAndSwitchesAfterSigningOut() {
        Shell.launch().use {
            openRow(text(R.string.settings_server))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_address)))
            fields()[0].performTextReplacement("localhost:9")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_https_required)))
            fields()[0].performTextReplacement("chat.example.org")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_switch_title)))
            compose.onNodeWithText(text(R.string.server_switch_confirm)).performClick()
            // The host is stored by the sign-out before the welcome screen shows.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.auth_tagline)), 15_000)
            assertEquals("https://chat.example.org", AppConfig.serverUrl)
        }
    }

    @Test fun editProfileSavesNameAndBio() {
        Shell.launch().use {
            openRow(hasTestTag("settings.myProfile"))
            compose.waitUntilAtLeastOneExists(hasTestTag("editProfile.name"))
            field("editProfile.name").performTextReplacement("Renamed Person")
            field("editProfile.bio").performTextReplacement("Hello there")
            compose.onNodeWithText(text(R.string.edit_profile_done)).performClick()
            compose.waitUntil(10_000) { meOnServer()["bio"]?.jsonPrimitive?.content == "Hello there" }
            assertEquals("Renamed Person", meOnServer()["displayName"]!!.jsonPrimitive.content)
        }
    }

    @Test fun changePasswordRefusesAWrongOneThenChangesIt() {
        Shell.launch().use {
            openRow(text(R.string.settings_change_password))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.password_current)))
            val (current, fresh, repeat) = fields()
            current.performTextReplacement("not-mine")
            fresh.performTextReplacement("newsecret1")
            repeat.performTextReplacement("newsecret1")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("password.note"), 10_000)
            assertEquals(200, loginStatus("secret123"))
            current.performTextReplacement("secret123")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.password_changed)), 10_000)
            assertEquals(200, loginStatus("newsecret1"))
        }
    }

    @Test fun twoStepVerificationTurnsOnWithTheAuthenticatorCode() {
        Shell.launch().use {
            openRow(text(R.string.settings_2fa))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.twofactor_start)))
            fields()[0].performTextReplacement("secret123")
            compose.onNodeWithText(text(R.string.twofactor_start)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("twofactor.secret"), 10_000)
            val secret = compose.onNodeWithTag("twofactor.secret").fetchSemanticsNode()
                .config.getOrNull(SemanticsProperties.Text)!!.joinToString("") { it.text }
            fields()[0].performTextReplacement(TestServer.totp(secret))
            compose.onNodeWithText(text(R.string.twofactor_enable)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("twofactor.codes"), 10_000)
            assertEquals(true, Shell.api(token, "GET", "/auth/2fa")["enabled"]!!.jsonPrimitive.boolean)
        }
    }

    @Test fun deleteAccountNeedsThePasswordAndSignsOut() {
        Shell.launch().use {
            openRow(text(R.string.settings_delete_account))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.delete_account_text)))
            fields()[0].performTextReplacement("secret123")
            compose.onAllNodesWithText(text(R.string.settings_delete_account)).onLast().performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.delete_account_q)))
            compose.onNode(hasText(text(R.string.settings_delete_account)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.auth_tagline)), 15_000)
            assertEquals(401, loginStatus("secret123"))
        }
    }

    @Test fun aPrivacyRuleIsSavedOnTheServer() {
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            compose.onNodeWithText(text(R.string.privacy_item_last_seen)).performClick()
            compose.waitUntilDoesNotExist(hasTestTag("privacy.lastSeen"))
            compose.onNodeWithText(text(R.string.privacy_nobody)).performClick()
            compose.waitUntil(10_000) {
                Shell.api(token, "GET", "/privacy")["lastSeen"]?.jsonObject?.get("value")?.jsonPrimitive?.content == "nobody"
            }
        }
    }

    @Test fun appearanceAndNightModeAreStored() {
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.theme.light"))
            compose.onNodeWithTag("appearance.theme.light").performClick()
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.appearance.first() } == Appearance.Light }
            compose.onNodeWithTag("appearance.nightMode").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("nightMode.schedule"))
            compose.onNodeWithTag("nightMode.schedule").performClick()
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.nightMode.first() } == NightMode.Schedule }
        }
    }

    @Test fun theAppearanceSetOnAnotherDeviceIsTakenOnConnecting() {
        Shell.api(token, "PUT", "/preferences/appearance", """{"value":{"theme":"light"}}""")
        Shell.launch().use {
            Shell.online()
            compose.waitUntil(10_000) { runBlocking { Shell.app.container.preferences.appearance.first() } == Appearance.Light }
        }
    }

    @Test fun theLanguageRowMovesToTheNextLanguage() {
        val before = Shell.app.container.preferences.languageNow()
        Shell.launch().use {
            openRow(text(R.string.settings_language))
            compose.waitUntil(5_000) { Shell.app.container.preferences.languageNow() != before }
        }
    }

    // account jobs
    @Test fun aBlockedUserIsListedAndUnblocked() {
        val (_, other) = TestServer.register(Shell.name("blk"))
        Shell.api(token, "POST", "/users/$other/block")
        Shell.launch().use {
            openRow(hasTestTag("settings.blocked"))
            compose.waitUntilAtLeastOneExists(hasTestTag("blocked.unblock.$other"), 10_000)
            compose.onNodeWithTag("blocked.unblock.$other").performClick()
            // The list is reloaded from the server after the unblock.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.blocked_empty_title)), 10_000)
        }
    }

    @Test fun theOtherSessionsAreListedAndEnded() {
        assertEquals(200, loginStatus("secret123"))
        Shell.launch().use {
            openRow(hasTestTag("settings.devices"))
            compose.waitUntilAtLeastOneExists(hasTestTag("devices.terminateOthers"), 10_000)
            compose.onNodeWithTag("devices.terminateOthers").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.devices_terminate_others)) and hasAnyAncestor(isDialog()))
            compose.onNode(hasText(text(R.string.devices_terminate_others)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.devices_none)), 10_000)
            assertEquals(1, Shell.api(token, "GET", "/sessions")["items"]!!.jsonArray.size)
        }
    }

    @Test fun aSecondAccountIsAddedAndSwitchedBackFrom() {
        val first = meOnServer()["id"]!!.jsonPrimitive.content
        val second = Shell.name("acc")
        TestServer.register(second)
        Shell.launch().use {
            openRow(hasTestTag("settings.accounts"))
            compose.waitUntilAtLeastOneExists(hasTestTag("accounts.add"), 10_000)
            compose.onNodeWithTag("accounts.add").performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.phone1_sign_in_password)), 15_000)
            compose.onNodeWithText(text(R.string.phone1_sign_in_password)).performClick()
            field("auth.username").performTextReplacement(second)
            field("auth.password").performTextReplacement("secret123")
            compose.onNodeWithTag("auth.submit").performScrollTo().performClick()
            me = second
            openRow(hasTestTag("settings.accounts"))
            compose.waitUntilAtLeastOneExists(hasTestTag("accounts.row.$first"), 10_000)
            compose.onNodeWithTag("accounts.row.$first").performClick()
            // The switch hands its last steps to the main thread, which only runs while the rule idles it.
            compose.waitUntil(15_000) { compose.waitForIdle(); Shell.app.container.me.value?.id == first }
        }
    }

    @Test fun theSelfDestructPeriodIsSavedOnTheServer() {
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasTestTag("privacy.awayDeletion"))
            compose.onNodeWithTag("privacy.awayDeletion").performClick()
            val months = Shell.app.resources.getQuantityString(R.plurals.away_months, 3, 3)
            compose.waitUntilAtLeastOneExists(hasText(months))
            compose.onNodeWithText(months).performClick()
            compose.waitUntil(10_000) { meOnServer()["deleteIfAwayDays"]?.jsonPrimitive?.content == "90" }
        }
    }

    @Test fun aPhoneNumberIsLinkedWithItsCodeAndThePassword() {
        val number = "5" + (System.nanoTime() / 1000 % 100_000_000).toString().padStart(8, '0')
        Shell.launch().use {
            openRow(hasTestTag("settings.phone"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.account.change"), 10_000)
            compose.onNodeWithTag("phone.account.change").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.country"), 10_000)
            compose.onNodeWithTag("phone.country").performClick()
            compose.type("phone.countries.search", "pl")
            compose.onNode(hasTestTag("phone.countries.row") and hasText("+48")).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.dial") and hasText("+48"), 10_000)
            compose.type("phone.field", number)
            compose.onNodeWithTag("phone.next").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.code.field"), 10_000)
            compose.type("phone.code.field", TestServer.smsCode("+48$number")!!)
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.password.field"), 10_000)
            compose.type("phone.password.field", "secret123")
            compose.onNodeWithTag("phone.password.submit").performClick()
            compose.waitUntil(10_000) { Shell.api(token, "GET", "/users/me/phone")["phone"]?.jsonPrimitive?.content == "+48$number" }
        }
    }
}
