/*
 * Robolectric Compose tests that drive the Settings tab of the launched app against a local test
 * server and check each settings job where it lands. Before each test a freshly named account is
 * signed in, and its name and token go into shared fields. Each test launches the activity with
 * Shell.launch and reaches a page through openRow, then acts on the UI. It then polls or asserts
 * the outcome on the server (Shell.api, call or a raw login request) or in local state such as
 * preferences, the package manager or the clipboard. After each test the shell is stopped and
 * pointed at the server again.
 */
package org.lorvavex.app.ui.settings

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.design.AppIcon
import org.lorvavex.app.design.AppIcons
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomTheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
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
import org.lorvavex.app.Shell.call
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.NightMode
import org.lorvavex.app.testing.TestServer
import org.lorvavex.app.ui.auth.type
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The settings jobs, from MainActivity's Settings tab against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    /**
     * The empty rule launches no activity; each test opens one with Shell.launch and the rule
     * finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Username of the signed-in account; openRow waits for it as the page header, so the
     * second-account test reassigns it once it has signed in as the other user.
     */
    private lateinit var me: String
    /**
     * First element of Shell.signIn's result, used for every server call made as this account; it
     * is not changed when the app switches accounts.
     */
    private lateinit var token: String

    /**
     * Resolves a string resource through the app context, so matchers compare against the same
     * text the UI renders.
     */
    private fun text(id: Int) = Shell.app.getString(id)

    /**
     * Order matters here: the server address is set first, then notifications are granted through
     * the Robolectric shadow, then a unique name is made and signed in, which fills me and token
     * for the test.
     */
    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me = Shell.name("set")
        // Only the first half of the returned pair, the token, is kept.
        token = Shell.signIn(me).first
    }

    /**
     * Runs after every test; the server-choice test stores another address in AppConfig, so the
     * app is pointed back at the test server once the shell has stopped.
     */
    @After fun back() {
        Shell.stop()
        Shell.pointAtServer()
    }

    /** Opens the Settings tab and then the home row [row] (scrolled to first). */
    private fun openRow(row: SemanticsMatcher) {
        // The long wait covers the first render after launch; openRow is called right after
        // Shell.launch and again after the account switch.
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
        compose.onNodeWithText(text(R.string.tab_settings)).performClick()
        // Seeing the signed-in name shows the Settings list has loaded for the current account
        // before it is scrolled.
        compose.waitUntilAtLeastOneExists(hasText(me), 10_000)
        // The list is the only scrollable here; my name's header leaves the tree once it scrolls away.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
        // The row is clicked only after scrolling, since a row outside the viewport may not be in
        // the tree.
        compose.onNode(row).performClick()
    }

    /**
     * Matches a row by its exact visible title.
     */
    private fun openRow(title: String) = openRow(hasText(title))

    /**
     * Counts the text inputs once, then returns one indexed interaction per input; each
     * interaction looks its node up again when used, in semantics tree order, so index 0 is the
     * first input on the page. With no inputs the list is empty and indexing it throws.
     */
    private fun fields(): List<SemanticsNodeInteraction> =
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.map { compose.onAllNodes(hasSetTextAction())[it] }

    /** The text input inside the field row tagged [tag]. */
    private fun field(tag: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    /**
     * Reads the signed-in user's record from the server; the !! makes the test fail if the
     * response has no user object.
     */
    private fun meOnServer() = Shell.api(token, "GET", "/auth/me")["user"]!!.jsonObject

    /**
     * Sends a login request outside the app and returns only the HTTP status, so a refused
     * password shows up as a status code (401 in the delete test) instead of an exception; the
     * app's own session is untouched.
     */
    private fun loginStatus(password: String): Int {
        val conn = URL("${TestServer.url}/api/auth/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // The JSON body is built by interpolation from me and the given password; use closes the
        // stream once written.
        conn.outputStream.use { it.write("""{"username":"$me","password":"$password"}""".toByteArray()) }
        // Reading responseCode sends the request and waits for the status line.
        return conn.responseCode
    }

    @Test fun theServerChoiceTakesOnlyHttpsAndSwitchesAfterSigningOut() {
        Shell.launch().use {
            openRow(text(R.string.settings_server))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_address)))
            // This address leads to the HTTPS-required message, and nothing is saved yet.
            fields()[0].performTextReplacement("localhost:9")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_https_required)))
            fields()[0].performTextReplacement("chat.example.org")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.server_switch_title)))
            // Confirming the switch is what signs the account out and leads to the welcome screen.
            compose.onNodeWithText(text(R.string.server_switch_confirm)).performClick()
            // The host is stored by the sign-out before the welcome screen shows.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.auth_tagline)), 15_000)
            assertEquals("https://chat.example.org", AppConfig.serverUrl)
        }
    }

    /**
     * Both fields are replaced before one Done; the test waits on the bio only and then reads the
     * name once, so both are expected to be saved by that same Done.
     */
    @Test fun editProfileSavesNameAndBio() {
        Shell.launch().use {
            openRow(hasTestTag("settings.myProfile"))
            compose.waitUntilAtLeastOneExists(hasTestTag("editProfile.name"))
            field("editProfile.name").performTextReplacement("Renamed Person")
            field("editProfile.bio").performTextReplacement("Hello there")
            compose.onNodeWithText(text(R.string.edit_profile_done)).performClick()
            // Each evaluation of the condition makes a fresh server request until the bio matches
            // or ten seconds pass.
            compose.waitUntil(10_000) { meOnServer()["bio"]?.jsonPrimitive?.content == "Hello there" }
            assertEquals("Renamed Person", meOnServer()["displayName"]!!.jsonPrimitive.content)
        }
    }

    /**
     * The first save uses a wrong current password and must leave the old one working; the second
     * save changes only the current field, so the new and repeat fields keep their text from the
     * first attempt.
     */
    @Test fun changePasswordRefusesAWrongOneThenChangesIt() {
        Shell.launch().use {
            openRow(text(R.string.settings_change_password))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.password_current)))
            // Destructuring takes the first three inputs in tree order as current, new and repeat;
            // fewer than three fails here.
            val (current, fresh, repeat) = fields()
            current.performTextReplacement("not-mine")
            fresh.performTextReplacement("newsecret1")
            repeat.performTextReplacement("newsecret1")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("password.note"), 10_000)
            // The account was signed up with secret123, and a 200 shows the refused attempt
            // changed nothing.
            assertEquals(200, loginStatus("secret123"))
            current.performTextReplacement("secret123")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.password_changed)), 10_000)
            // Logging in with the new password proves the change reached the server.
            assertEquals(200, loginStatus("newsecret1"))
        }
    }

    /**
     * Enables two-step verification end to end: the password starts setup, the shown secret is
     * read off the screen, a code is computed from it, and the server must then report the feature
     * as enabled.
     */
    @Test fun twoStepVerificationTurnsOnWithTheAuthenticatorCode() {
        Shell.launch().use {
            openRow(text(R.string.settings_2fa))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.twofactor_start)))
            fields()[0].performTextReplacement("secret123")
            compose.onNodeWithText(text(R.string.twofactor_start)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("twofactor.secret"), 10_000)
            // The Text property is a list of annotated strings; joining them all gives the full
            // secret even if it is split into several pieces.
            val secret = compose.onNodeWithTag("twofactor.secret").fetchSemanticsNode()
                .config.getOrNull(SemanticsProperties.Text)!!.joinToString("") { it.text }
            // After setup starts, the first input is the code field; TestServer.totp derives the
            // current code from the secret just read.
            fields()[0].performTextReplacement(TestServer.totp(secret))
            compose.onNodeWithText(text(R.string.twofactor_enable)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("twofactor.codes"), 10_000)
            // The server's own state is checked, not only the recovery codes shown in the UI.
            assertEquals(true, Shell.api(token, "GET", "/auth/2fa")["enabled"]!!.jsonPrimitive.boolean)
        }
    }

    /**
     * Deletion needs the password and a confirmation, and it is proved by the server refusing the
     * old login afterwards.
     */
    @Test fun deleteAccountNeedsThePasswordAndSignsOut() {
        Shell.launch().use {
            openRow(text(R.string.settings_delete_account))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.delete_account_text)))
            fields()[0].performTextReplacement("secret123")
            // The page title and the button share this text; onLast picks the later node in the
            // tree, the button.
            compose.onAllNodesWithText(text(R.string.settings_delete_account)).onLast().performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.delete_account_q)))
            // The dialog's confirm button has the same text again, so it is told apart by having a
            // dialog ancestor.
            compose.onNode(hasText(text(R.string.settings_delete_account)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.auth_tagline)), 15_000)
            // A 401 for the old credentials shows the account is gone on the server.
            assertEquals(401, loginStatus("secret123"))
        }
    }

    /**
     * Choosing an option on a privacy item saves it without a separate save step; the server's
     * lastSeen rule value is polled until it reads nobody.
     */
    @Test fun aPrivacyRuleIsSavedOnTheServer() {
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            compose.onNodeWithText(text(R.string.privacy_item_last_seen)).performClick()
            // Waiting for the list row's tag to leave the tree ensures the item page has replaced
            // the list before the option text is clicked.
            compose.waitUntilDoesNotExist(hasTestTag("privacy.lastSeen"))
            compose.onNodeWithText(text(R.string.privacy_nobody)).performClick()
            compose.waitUntil(10_000) {
                Shell.api(token, "GET", "/privacy")["lastSeen"]?.jsonObject?.get("value")?.jsonPrimitive?.content == "nobody"
            }
        }
    }

    /** In the folder editor: ticks the chat [name], then Done. */
    private fun tickAndSave(name: String) {
        // The editor's list holds the chats once they have loaded.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)) }.isSuccess }
        // Tapping the name toggles the chat's tick, and Done saves the folder.
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText(text(R.string.action_done)).performClick()
    }

    /**
     * Creating a folder with one chat and then editing it to add a second must leave both on the
     * server, so an edit adds to the chats instead of replacing them.
     */
    @Test fun aFolderEditedToHoldTwoChatsKeepsBothOnTheServer() {
        // Two group chats are made through the server first so the editor lists them; their ids
        // are kept for the server checks.
        val (a, b) = listOf("Alpha", "Beta").map { call(token, "POST", "/chats/group", """{"name":"$it"}""").jsonObject["id"]!!.jsonPrimitive.content }
        // Returns the only folder's chat ids as a set; with no folder or more than one,
        // singleOrNull yields null and the comparisons stay false.
        fun chatIds() = call(token, "GET", "/folders").jsonArray.singleOrNull()?.jsonObject?.get("chatIds")?.jsonArray
            ?.map { it.jsonPrimitive.content }?.toSet()
        Shell.launch().use {
            openRow(text(R.string.settings_folders))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.folders_create)), 10_000)
            compose.onNodeWithText(text(R.string.folders_create)).performClick()
            compose.waitUntilAtLeastOneExists(hasSetTextAction(), 10_000)
            // The new folder's name goes into the editor's only text input.
            compose.onNode(hasSetTextAction()).performTextInput("Work")
            tickAndSave("Alpha")
            // Waits until the folder holds exactly Alpha before it is reopened for editing.
            Shell.waitOnServer(compose) { chatIds() == setOf(a) }
            // Tapping the folder's name in the list opens its editor again.
            compose.onNodeWithText("Work").performClick()
            tickAndSave("Beta")
            // The set must now be exactly both ids; Alpha dropping out would fail here.
            Shell.waitOnServer(compose) { chatIds() == setOf(a, b) }
        }
    }

    /**
     * Each choice is checked in the locally stored preferences, read as the flow's first value
     * inside runBlocking on every poll.
     */
    @Test fun appearanceAndNightModeAreStored() {
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.theme.light"))
            compose.onNodeWithTag("appearance.theme.light").performClick()
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.appearance.first() } == Appearance.Light }
            // Night mode lives on a sub-page reached from a row further down the Appearance page.
            compose.onNodeWithTag("appearance.nightMode").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("nightMode.schedule"))
            compose.onNodeWithTag("nightMode.schedule").performClick()
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.nightMode.first() } == NightMode.Schedule }
        }
    }

    /**
     * The theme is put on the server before launch, as another device would do; after Shell.online
     * the local preference must change to Light with no UI action.
     */
    @Test fun theAppearanceSetOnAnotherDeviceIsTakenOnConnecting() {
        Shell.api(token, "PUT", "/preferences/appearance", """{"value":{"theme":"light"}}""")
        Shell.launch().use {
            Shell.online()
            compose.waitUntil(10_000) { runBlocking { Shell.app.container.preferences.appearance.first() } == Appearance.Light }
        }
    }

    // profile jobs
    private fun openEditProfile() {
        // Opens the edit-profile page and waits for its name field, which the profile tests rely
        // on as the sign that the page is ready.
        openRow(hasTestTag("settings.myProfile"))
        compose.waitUntilAtLeastOneExists(hasTestTag("editProfile.name"))
    }

    /**
     * The colour is saved on tap with no Done; the server value is read as text, so a numeric or
     * string 3 both match. The avatar part only requires some non-empty value after the emoji
     * picker's Done, with a longer wait.
     */
    @Test fun editProfileSetsTheNameColourAndAnEmojiAvatar() {
        Shell.launch().use {
            openEditProfile()
            compose.onNodeWithTag("editProfile.color.3").performScrollTo().performClick()
            compose.waitUntil(10_000) { meOnServer()["nameColor"]?.jsonPrimitive?.content == "3" }
            compose.onNodeWithTag("editProfile.photo").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("avatar.emoji"))
            compose.onNodeWithTag("avatar.emoji").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("avatar.emoji.done"))
            compose.onNodeWithTag("avatar.emoji.done").performClick()
            compose.waitUntil(15_000) { meOnServer()["avatar"]?.jsonPrimitive?.content?.isNotEmpty() == true }
        }
    }

    /**
     * A name registered on the server beforehand must be refused and keep Done disabled; a fresh
     * unique name must be shown as free and then saved.
     */
    @Test fun changeUsernameRefusesATakenNameThenTakesAFreeOne() {
        val taken = Shell.name("taken").also { TestServer.register(it) }
        val free = Shell.name("free")
        Shell.launch().use {
            openEditProfile()
            compose.onNodeWithTag("editProfile.username").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("username.field"))
            field("username.field").performTextReplacement(taken)
            // Waiting first for the checking message and then for its removal makes sure the check
            // ran, instead of passing before it started.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.change_username_checking)))
            compose.waitUntilDoesNotExist(hasText(text(R.string.change_username_checking)), 10_000)
            // Once the taken name is checked, Done must be disabled.
            compose.onNodeWithText(text(R.string.edit_profile_done)).assertIsNotEnabled()
            field("username.field").performTextReplacement(free)
            // The free name must be reported free before Done is tapped.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.change_username_free)), 10_000)
            compose.onNodeWithText(text(R.string.edit_profile_done)).performClick()
            compose.waitUntil(10_000) { meOnServer()["username"]?.jsonPrimitive?.content == free }
        }
    }

    /**
     * Picks the 15th of whatever month the picker opens on, so the check covers only the day: the
     * saved birthday must end in -15.
     */
    @Test fun theBirthDatePickedInEditProfileIsSaved() {
        Shell.launch().use {
            openEditProfile()
            compose.onNodeWithTag("editProfile.birthDate").performScrollTo().performClick()
            // The picker opens on this month; its days are named by their full date.
            compose.waitUntilAtLeastOneExists(hasText(" 15, ", substring = true) and hasClickAction())
            // Day cells are matched by the text around the day number and by being clickable,
            // which leaves out plain labels containing the same text.
            compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntil(10_000) { meOnServer()["birthday"]?.jsonPrimitive?.content?.endsWith("-15") == true }
        }
    }

    /**
     * A story posted through the server with keepOnProfile true must lose that flag when removed
     * from the profile list by long-press.
     */
    @Test fun aStoryKeptOnTheProfileCanBeTakenOff() {
        // The story's id is kept because its tile's tag is built from it.
        val id = Shell.api(token, "POST", "/stories", """{"type":"text","content":"kept","keepOnProfile":true}""")["id"]!!.jsonPrimitive.content
        Shell.launch().use {
            openRow(hasTestTag("settings.profileStories"))
            compose.waitUntilAtLeastOneExists(hasTestTag("profile.story.$id"), 10_000)
            compose.onNodeWithTag("profile.story.$id").performTouchInput { longClick() }
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.profile_stories_remove)))
            compose.onNodeWithText(text(R.string.profile_stories_remove)).performClick()
            compose.waitUntilDoesNotExist(hasTestTag("profile.story.$id"), 10_000)
            val mine = call(token, "GET", "/stories/user/${meOnServer()["id"]!!.jsonPrimitive.content}").jsonArray
            // single() requires this user to have exactly one story on the server, and its flag
            // must read false.
            assertEquals("false", mine.single().jsonObject["keepOnProfile"]!!.jsonPrimitive.content)
        }
    }

    /**
     * A friend whose birthday is three days ahead must appear in the birthdays list opened from
     * the Settings row with that subtitle.
     */
    @Test fun theBirthdaysListShowsAFriendsComingBirthday() {
        val friend = Shell.name("bday")
        // register returns a token and an id for the new user, and both are used below.
        val (friendToken, friendId) = TestServer.register(friend, displayName = "Cake Friend")
        val day = java.time.LocalDate.now().plusDays(3)
        // LocalDate prints as yyyy-MM-dd, so substring(5) keeps MM-dd, which is put after the year
        // 1990 to send a birthday three days from now.
        call(friendToken, "PATCH", "/users/me", """{"birthday":"1990-${day.toString().substring(5)}"}""")
        // A personal chat with the friend is opened as this account before launch.
        Shell.api(token, "POST", "/chats/personal", """{"userId":"$friendId"}""")
        Shell.launch().use {
            openRow(text(R.string.row_birthdays_subtitle))
            // Substring matching allows the row to show more than the display name.
            compose.waitUntilAtLeastOneExists(hasText("Cake Friend", substring = true), 10_000)
        }
    }

    // look, call and link jobs
    @Test fun bubbleCornersApplyStoresTheRadius() {
        // The slider is set through its semantics action and then applied, and the stored radius
        // must become the slider's value.
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.corners"))
            compose.onNodeWithTag("appearance.corners").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("corners.slider"))
            // The target always differs from the stored radius, so the wait cannot pass on the old
            // value: stored 4 gives 23, any other value gives 4.
            val target = if (runBlocking { Shell.app.container.preferences.bubbleRadius.first() } == 4) 23f else 4f
            // SetProgress is the slider's accessibility action; it is called with the target value
            // directly, with no drag gesture.
            compose.onNodeWithTag("corners.slider").performSemanticsAction(SemanticsActions.SetProgress) { it(target) }
            compose.onNodeWithText(text(R.string.appearance_corners_apply)).performClick()
            // The float target is compared as an int, so 23f must be stored as 23.
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.bubbleRadius.first() } == target.toInt() }
        }
    }

    @Test fun aChatBackgroundPresetIsStored() {
        // Read before launch: the first preset that differs from the stored one, so the change can
        // be seen.
        val target = ChatBackground.entries.first { it != runBlocking { Shell.app.container.preferences.chatBackground.first() } }
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.background"))
            compose.onNodeWithTag("appearance.background").performScrollTo().performClick()
            // Preset tiles are tagged by the preset's id.
            compose.waitUntilAtLeastOneExists(hasTestTag("background.preset.${target.id}"), 10_000)
            compose.onNodeWithTag("background.preset.${target.id}").performScrollTo().performClick()
            compose.waitUntil(5_000) { runBlocking { Shell.app.container.preferences.chatBackground.first() } == target }
            // Its Appearance row leads back to Appearance.
            compose.onNodeWithText(text(R.string.appearance_title)).performScrollTo().performClick()
            // Seeing the Appearance page's background row again confirms the link went back there.
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.background"), 10_000)
        }
    }

    /**
     * Picking an icon only records a pending choice; the launcher aliases change once the process
     * lifecycle reports a stop, after which Aqua must be enabled and Default disabled.
     */
    @Test fun aPickedAppIconSwitchesTheLauncherAliasOnceInBackground() {
        val pm = Shell.app.packageManager
        // The component for the Aqua alias, whose enabled state is read from the package manager
        // later.
        val aqua = AppIcons.component(Shell.app, AppIcon.Aqua)
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.appIcon"))
            compose.onNodeWithTag("appearance.appIcon").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("appicon.${AppIcon.Aqua.id}"), 10_000)
            compose.onNodeWithTag("appicon.${AppIcon.Aqua.id}").performClick()
            // The choice is first only pending, not yet applied to the package manager.
            compose.waitUntil(5_000) { AppIcons.pending(Shell.app) == AppIcon.Aqua }
            // Android reports the app going to the background; the wish is applied then.
            Shell.online()
            (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            compose.waitUntil(10_000) { pm.getComponentEnabledSetting(aqua) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
            // The default alias is switched off once Aqua has been switched on.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(AppIcons.component(Shell.app, AppIcon.Default)))
        }
    }

    @Test fun callQualityDataSaverIsStored() {
        // The settings object is taken and its data-saver value read before launch, so the test
        // works from either starting value.
        val settings = CallQualitySettings.of(Shell.app)
        val before = settings.state.value.dataSaver
        Shell.launch().use {
            openRow(hasTestTag("settings.callQuality"))
            compose.waitUntilAtLeastOneExists(hasTestTag("callQuality.dataSaver"), 10_000)
            // The switch is found as a toggleable node inside the row's tag instead of the row
            // itself.
            compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("callQuality.dataSaver"))).performScrollTo().performClick()
            // Any change from the starting value passes, so the test does not depend on which way
            // the switch began.
            compose.waitUntil(5_000) { settings.state.value.dataSaver != before }
        }
    }

    /**
     * Choosing relay in call connection must be stored as the server's p2p privacy rule with value
     * nobody.
     */
    @Test fun callConnectionRelayIsSavedAsTheP2pRule() {
        Shell.launch().use {
            openRow(hasTestTag("settings.callConnection"))
            // A new account's rule is the default, shown once the server has answered.
            compose.waitUntilAtLeastOneExists(hasTestTag("callConnection.auto") and isSelected(), 10_000)
            compose.onNodeWithTag("callConnection.relay").performClick()
            compose.waitUntil(10_000) {
                Shell.api(token, "GET", "/privacy")["p2p"]?.jsonObject?.get("value")?.jsonPrimitive?.content == "nobody"
            }
        }
    }

    /**
     * Choosing never opens an exceptions editor that hides the option list; a system back must
     * close only that editor and leave the call-connection page showing.
     */
    @Test fun systemBackClosesTheCallExceptionsEditorAndStaysOnCallConnection() {
        Shell.launch().use {
            openRow(hasTestTag("settings.callConnection"))
            compose.waitUntilAtLeastOneExists(hasTestTag("callConnection.auto") and isSelected(), 10_000)
            // The never option may be below the fold, so the page's scrollable brings it into the
            // tree first.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("callConnection.never"))
            compose.onNodeWithTag("callConnection.never").performClick()
            compose.waitUntilDoesNotExist(hasTestTag("callConnection.auto"), 10_000)
            // Back is sent through the activity's back dispatcher, as the system back button would
            // be, on the activity's thread.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // The auto option showing again means back closed the editor instead of leaving the
            // page.
            compose.waitUntilAtLeastOneExists(hasTestTag("callConnection.auto"), 10_000)
        }
    }

    /**
     * The terms row must start an activity for the terms URL.
     */
    @Test fun theTermsRowOpensTheTermsPage() {
        Shell.launch().use {
            openRow(hasTestTag("settings.terms"))
            compose.waitUntil(5_000) {
                // Each poll drains the started-activity queue until it returns null and looks for
                // the terms URL; intents drained in an earlier poll are gone, so the match has to
                // be found in the poll that drains it.
                generateSequence { shadowOf(Shell.app).nextStartedActivity }.any { it.dataString == HelpLinks.TERMS_URL }
            }
        }
    }

    // data and notification jobs
    /** The switch of the settings row tagged [row]. */
    private fun switchOf(row: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag(row)))

    /** The flag [field] of my preference record [key] on the server. */
    private fun serverPref(key: String, field: String): Boolean? =
        Shell.api(token, "GET", "/preferences")["items"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["key"]?.jsonPrimitive?.content == key }
            ?.get("value")?.jsonObject?.get(field)?.jsonPrimitive?.booleanOrNull

    /**
     * The switch is shown on with the server's state first, so the one click turns link previews
     * off, which must reach the server's data preferences.
     */
    @Test fun theLinkPreviewSwitchIsSavedOnTheServer() {
        Shell.launch().use {
            Shell.online()
            openRow(hasTestTag("settings.data"))
            compose.waitUntilAtLeastOneExists(isToggleable() and hasAnyAncestor(hasTestTag("data.linkPreviews")), 10_000)
            // Waiting for the local setting to be on makes the click a switch-off.
            Shell.waitOnServer(compose) { Shell.app.container.linkPreviewSettings.enabled.value == true }
            switchOf("data.linkPreviews").performClick()
            // serverPref gives null while the record or flag is missing, so the wait holds until
            // the server has false.
            Shell.waitOnServer(compose) { serverPref("data", "linkPreviews") == false }
        }
    }

    /**
     * A 4096-byte file put in the image cache before launch must be deleted by clearing all
     * storage and confirming.
     */
    @Test fun clearingTheStorageEmptiesTheImageCache() {
        // Parent folders are made first, since the images folder may not exist yet.
        val cached = java.io.File(Shell.app.cacheDir, "images/one.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        Shell.launch().use {
            openRow(hasTestTag("settings.storage"))
            // The clear row takes taps once the cache is measured.
            Shell.waitOnServer(compose) { hasText(org.lorvavex.app.data.formatSize(Shell.app, 4096)).let { compose.onAllNodes(it).fetchSemanticsNodes().size >= 2 } }
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("storage.clearAll"))
            compose.onNodeWithTag("storage.clearAll").performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.storage_clear)))
            // Confirms in the dialog; its button carries the storage_clear text.
            compose.onNodeWithText(text(R.string.storage_clear)).performClick()
            // Passes only once the planted file is deleted from disk.
            compose.waitUntil(10_000) { !cached.exists() }
        }
    }

    /**
     * Flipping the in-app sound switch once must save inAppSound as false in the server's
     * notifications record.
     */
    @Test fun anInAppNotificationSwitchIsSavedOnTheServer() {
        Shell.launch().use {
            openRow(hasTestTag("settings.notifications"))
            compose.waitUntilAtLeastOneExists(hasTestTag("notif.inAppSound"), 10_000)
            // The switch is found inside the row and scrolled into view before the tap.
            switchOf("notif.inAppSound").performScrollTo().performClick()
            compose.waitUntil(10_000) { serverPref("notifications", "inAppSound") == false }
        }
    }

    /**
     * A pack added through the server must show up in My packs and be archived through the row's
     * first custom action, after which the server reports it as not installed.
     */
    @Test fun aStickerPackIsArchivedFromMyPacks() {
        Shell.api(token, "POST", "/stickers/packs/basics/add")
        Shell.launch().use {
            openRow(hasTestTag("settings.stickers"))
            // pk1 is the tag the basics pack's row carries in this list.
            compose.waitUntilAtLeastOneExists(hasTestTag("stickers.pack.pk1"), 10_000)
            // The row's swipe actions, as TalkBack offers them: the first archives the pack.
            compose.onNode(hasAnyDescendant(hasTestTag("stickers.pack.pk1")) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
                .fetchSemanticsNode().config[SemanticsActions.CustomActions].first().action()
            // Archiving is checked by the pack's installed flag on the server becoming false.
            Shell.waitOnServer(compose) { Shell.api(token, "GET", "/stickers/packs/basics")["installed"]?.jsonPrimitive?.boolean == false }
        }
    }

    /**
     * A bot, a mini app and a consent grant are all created through the server, so the privacy
     * page must list the grant and revoking it must leave the server's grant list empty.
     */
    @Test fun aMiniAppGrantIsRevokedFromPrivacy() {
        val bot = Shell.api(token, "POST", "/bots/my", """{"name":"Apps","username":"${me}_bot"}""")["id"]!!.jsonPrimitive.content
        val app = Shell.api(token, "POST", "/bots/my/$bot/apps", """{"name":"Shop","shortName":"shop","appUrl":"https://shop.example.org"}""")
        // The created app's id sits inside the app object of the response.
        val appId = app["app"]!!.jsonObject["id"]!!.jsonPrimitive.content
        // Consenting as this account creates the grant the test later revokes.
        Shell.api(token, "POST", "/miniapps/$appId/consent")
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            // The row shows once the server's mini-app feature has been asked for.
            Shell.waitOnServer(compose) { BotsSupport.miniapps.value }
            // The privacy list is scrolled to the mini-app row, which sits further down.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("privacy.miniapps"))
            compose.onNodeWithTag("privacy.miniapps").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("miniapp.grant.basic.revoke"), 10_000)
            compose.onNodeWithTag("miniapp.grant.basic.revoke").performClick()
            compose.waitUntil(10_000) { Shell.api(token, "GET", "/miniapps/grants")["grants"]!!.jsonArray.isEmpty() }
        }
    }

    // account jobs
    @Test fun aBlockedUserIsListedAndUnblocked() {
        // Only the new user's id is needed, so the token half of the pair is dropped.
        val (_, other) = TestServer.register(Shell.name("blk"))
        // The user is blocked through the server before launch, so the list starts with one entry.
        Shell.api(token, "POST", "/users/$other/block")
        Shell.launch().use {
            openRow(hasTestTag("settings.blocked"))
            // Unblock buttons are tagged with the blocked user's id.
            compose.waitUntilAtLeastOneExists(hasTestTag("blocked.unblock.$other"), 10_000)
            compose.onNodeWithTag("blocked.unblock.$other").performClick()
            // The list is reloaded from the server after the unblock.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.blocked_empty_title)), 10_000)
        }
    }

    @Test fun theOtherSessionsAreListedAndEnded() {
        // A second login makes another session on the server, so there is an other session to end;
        // 200 shows it was made.
        assertEquals(200, loginStatus("secret123"))
        Shell.launch().use {
            openRow(hasTestTag("settings.devices"))
            compose.waitUntilAtLeastOneExists(hasTestTag("devices.terminateOthers"), 10_000)
            compose.onNodeWithTag("devices.terminateOthers").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.devices_terminate_others)) and hasAnyAncestor(isDialog()))
            // The confirm button is told apart from the row with the same text by its dialog
            // ancestor.
            compose.onNode(hasText(text(R.string.devices_terminate_others)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.devices_none)), 10_000)
            // After ending the others only one session, the app's own, remains on the server.
            assertEquals(1, Shell.api(token, "GET", "/sessions")["items"]!!.jsonArray.size)
        }
    }

    @Test fun aSecondAccountIsAddedAndSwitchedBackFrom() {
        // The first account's id is kept so its row can be found and the final switch checked.
        val first = meOnServer()["id"]!!.jsonPrimitive.content
        val second = Shell.name("acc")
        // The second account exists on the server before the app adds it.
        TestServer.register(second)
        Shell.launch().use {
            openRow(hasTestTag("settings.accounts"))
            compose.waitUntilAtLeastOneExists(hasTestTag("accounts.add"), 10_000)
            compose.onNodeWithTag("accounts.add").performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.phone1_sign_in_password)), 15_000)
            // Chooses the password sign-in path on the auth screen.
            compose.onNodeWithText(text(R.string.phone1_sign_in_password)).performClick()
            field("auth.username").performTextReplacement(second)
            field("auth.password").performTextReplacement("secret123")
            // The submit button may sit below the fold after the fields are filled, so it is
            // scrolled into view first.
            compose.onNodeWithTag("auth.submit").performScrollTo().performClick()
            // The Settings header now shows the second account, so openRow must wait for this
            // name.
            me = second
            openRow(hasTestTag("settings.accounts"))
            compose.waitUntilAtLeastOneExists(hasTestTag("accounts.row.$first"), 10_000)
            // Tapping the first account's row switches back to it.
            compose.onNodeWithTag("accounts.row.$first").performClick()
            // The switch hands its last steps to the main thread, which only runs while the rule idles it.
            compose.waitUntil(15_000) { compose.waitForIdle(); Shell.app.container.me.value?.id == first }
        }
    }

    /**
     * Choosing three months in the away-deletion setting must be saved on the server as 90 days.
     */
    @Test fun theSelfDestructPeriodIsSavedOnTheServer() {
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            // This page has more than one scrollable; the last one in the tree holds the
            // away-deletion row.
            compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasTestTag("privacy.awayDeletion"))
            compose.onNodeWithTag("privacy.awayDeletion").performClick()
            // The option label comes from the plural resource with quantity 3 and 3 as its
            // argument, matching the text the UI shows.
            val months = Shell.app.resources.getQuantityString(R.plurals.away_months, 3, 3)
            compose.waitUntilAtLeastOneExists(hasText(months))
            compose.onNodeWithText(months).performClick()
            // Three months are stored as 90 days, read here as text.
            compose.waitUntil(10_000) { meOnServer()["deleteIfAwayDays"]?.jsonPrimitive?.content == "90" }
        }
    }

    /**
     * Links a new phone number through country search, the SMS code the test server records, and
     * the account password, then checks the number on the server.
     */
    @Test fun aPhoneNumberIsLinkedWithItsCodeAndThePassword() {
        // The number is 5 followed by the last eight digits of the time in microseconds,
        // zero-padded, so each run gets a nine-digit number: a remainder of 4321 gives 500004321.
        val number = "5" + (System.nanoTime() / 1000 % 100_000_000).toString().padStart(8, '0')
        Shell.launch().use {
            openRow(hasTestTag("settings.phone"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.account.change"), 10_000)
            compose.onNodeWithTag("phone.account.change").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.country"), 10_000)
            compose.onNodeWithTag("phone.country").performClick()
            // type comes from the auth UI package; searching pl narrows the list to rows including
            // the +48 code.
            compose.type("phone.countries.search", "pl")
            compose.onNode(hasTestTag("phone.countries.row") and hasText("+48")).performClick()
            // The dial prefix shown on the phone page must change to +48 before the number is
            // typed.
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.dial") and hasText("+48"), 10_000)
            compose.type("phone.field", number)
            compose.onNodeWithTag("phone.next").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.code.field"), 10_000)
            // The server-side record of the code sent to the full number is typed in; !! fails if
            // no code was sent.
            compose.type("phone.code.field", TestServer.smsCode("+48$number")!!)
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.password.field"), 10_000)
            compose.type("phone.password.field", "secret123")
            compose.onNodeWithTag("phone.password.submit").performClick()
            // The server must hold the full international number.
            compose.waitUntil(10_000) { Shell.api(token, "GET", "/users/me/phone")["phone"]?.jsonPrimitive?.content == "+48$number" }
        }
    }

    /**
     * Two friends picked in a privacy item's always-show list must be saved on the server, and the
     * never-show list must then open its own picker.
     */
    @Test fun aPrivacyItemsExceptionListsOpenTheirPickerAndSaveTwoPeople() {
        val myId = meOnServer()["id"]!!.jsonPrimitive.content
        // Each person is made a friend through the server before launch, so the picker lists them;
        // also returns the name itself as the list entry.
        val people = List(2) { Shell.name("exc").also { name ->
            val req = Shell.api(TestServer.register(name).first, "POST", "/friends/requests", """{"userId":"$myId"}""")
            Shell.api(token, "POST", "/friends/requests/${req["id"]!!.jsonPrimitive.content}/accept")
        } }
        Shell.launch().use {
            openRow(hasTestTag("settings.privacy"))
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_item_last_seen)), 10_000)
            compose.onNodeWithText(text(R.string.privacy_item_last_seen)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.privacy_always_show)), 10_000)
            compose.onNodeWithText(text(R.string.privacy_always_show)).performClick()
            // The picker is recognised by its always title, reused from call connection.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.callconn_always)), 10_000)
            // Each name is waited for before the tap, because the picker's list loads from the
            // server.
            people.forEach { compose.waitUntilAtLeastOneExists(hasText(it), 10_000); compose.onNodeWithText(it).performClick() }
            compose.onNodeWithText(text(R.string.action_done)).performClick()
            compose.waitUntil(10_000) {
                // Exactly two ids must be in the rule's always list.
                Shell.api(token, "GET", "/privacy")["lastSeen"]!!.jsonObject["always"]?.jsonArray?.size == 2
            }
            // Back on the item (the picker gone), the other list opens its own picker.
            compose.waitUntilDoesNotExist(hasText(text(R.string.callconn_always)), 10_000)
            // The last scrollable is the item page's list, which is scrolled to the never-show
            // entry.
            compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text(R.string.privacy_never_show)))
            compose.onNodeWithText(text(R.string.privacy_never_show)).performClick()
            // The never title shows that the second list opened its own picker.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.callconn_never)), 10_000)
        }
    }

    /** [view] as Android hands it on: to the activity the manifest offers for it. */
    private fun delivered(view: Intent): Intent =
        view.setClassName(Shell.app, Shell.app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)

    /**
     * A theme made locally must share as its link and as a file, and after deletion be taken back
     * in from each, with the app opening on Chat background.
     */
    @Test fun aCustomThemeIsSharedAsItsLinkAndAsItsFile() {
        // addCustomTheme returns a nullable theme; !! fails the test if none was added.
        val theme = runBlocking { Shell.app.container.preferences.addCustomTheme(CustomTheme.fresh("Shared look")) }!!
        // Returns the stored themes with this id, so a duplicate import would give a list of two.
        fun kept() = runBlocking { Shell.app.container.preferences.themeSettings.first() }.customThemes.filter { it.id == theme.id }
        // These vals are assigned inside the use block, which Kotlin allows because use runs its
        // block exactly once.
        val link: String
        val file: Uri
        Shell.launch().use {
            openRow(hasTestTag("settings.appearance"))
            val tile = hasTestTag("themes.custom.${theme.id}")
            compose.waitUntilAtLeastOneExists(hasTestTag("appearance.theme.light"))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(tile)
            compose.onNode(tile).performTouchInput { longClick() }
            compose.onNodeWithText(text(R.string.themes_share_link)).performClick()
            // The link is read back from the system clipboard's first item.
            link = Shell.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertEquals(theme.shareLink, link)
            compose.onNode(tile).performTouchInput { longClick() }
            compose.onNodeWithText(text(R.string.themes_share_file)).performClick()
            // The started activity is a chooser; the send intent sits in its EXTRA_INTENT.
            val send = shadowOf(Shell.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            // The shared file by its file:// uri: Robolectric on Java 17 can't open a FileProvider content:// uri's descriptor.
            file = Uri.fromFile(File(File(Shell.app.cacheDir, "exports"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!))
            compose.onNode(tile).performTouchInput { longClick() }
            compose.onNodeWithText(text(R.string.action_delete)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.themes_delete_title)))
            // The menu item and the dialog's button share the action_delete text; with the dialog
            // title shown, this second click confirms.
            compose.onNodeWithText(text(R.string.action_delete)).performClick()
            // The theme must be gone from the stored settings before the link and file are tried.
            compose.waitUntil(5_000) { kept().isEmpty() }
        }
        // The deleted theme is taken back in from its link, then (deleted again) from its file, and Chat background opens.
        for (view in listOf(Intent(Intent.ACTION_VIEW, Uri.parse(link)), Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/json"))) {
            // The theme is deleted before each launch so every import must add it again; before
            // the first launch it is already gone.
            runBlocking { Shell.app.container.preferences.deleteCustomTheme(theme.id) }
            // The view intent is sent to the activity the manifest resolves for it, as Android
            // would deliver it.
            Shell.launch(delivered(view)).use {
                // The plain preset tile shows that the Chat background page opened after the
                // import.
                compose.waitUntilAtLeastOneExists(hasTestTag("background.preset.${ChatBackground.Plain.id}"), 30_000)
                // Exactly one stored copy, equal to the original theme, must come back.
                assertEquals(listOf(theme), kept())
            }
        }
    }

    /**
     * A view intent for a theme file that was never written must still open the app on its main
     * screen.
     */
    @Test fun aSharedThemeFileThatCannotBeReadStillOpensTheApp() {
        // No file is ever written at this path, so reading it fails.
        val gone = Uri.fromFile(File(File(Shell.app.cacheDir, "exports"), "gone.json"))
        Shell.launch(delivered(Intent(Intent.ACTION_VIEW).setDataAndType(gone, "application/json"))).use {
            // The Settings tab label showing means the app started normally despite the unreadable
            // file.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
        }
    }
}
