/*
 * Walks the phone sign-in wizard end to end against the stub server, reading each SMS code back
 * from the server through TestServer.smsCode. Most tests go through toCode, which leads from the
 * welcome step to the code screen and returns the code sent. Some tests first give an account a
 * phone number or two-step sign-in through Shell.api. The wizard then branches to a password
 * screen, a code screen or account attaching. Each test gets a fresh number from newNumber and
 * starts signed out through signedOut from the sign-in tests.
 */
package org.lorvavex.app.ui.auth.phone

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.lorvavex.app.ui.auth.AuthTickets
import org.lorvavex.app.ui.auth.signedOut
import org.lorvavex.app.ui.auth.tap
import org.lorvavex.app.ui.auth.type
import org.lorvavex.app.ui.auth.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone sign-in wizard from MainActivity, against the server replacement (its SMS codes are read from it). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class PhoneSignInTest {
    /**
     * No activity starts with the rule; Shell.launch in each test supplies it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so seq starts at 0 in every test and only
     * separates numbers made within one test.
     */
    private var seq = 0

    /** A Polish mobile number (9 digits) not used before in this JVM. */
    private fun newNumber() = "5" + ((System.nanoTime() / 1000 + seq++) % 100_000_000).toString().padStart(8, '0')

    /**
     * Shared reset from the sign-in tests: stub server address, notifications granted and no
     * stored session.
     */
    @Before fun start() = signedOut()

    @Test fun aNewNumberGoesThroughTheCountryPickerTheCodeAndTheName() {
        val number = newNumber()
        Shell.launch().use {
            // toCode returns the code the server sent, so the tests below can type it or pick a
            // different one.
            val code = toCode(number)
            // A wrong code is refused with the attempts left; the field empties for another try.
            compose.onNodeWithTag("phone.code.field").performTextInput(if (code == "11111") "22222" else "11111")
            // The message is formatted with 2 attempts left after one wrong try.
            compose.waitFor(text(R.string.phone1_err_code_invalid_left, 2))
            compose.onNodeWithTag("phone.code.field").performTextInput(code)
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.name.screen"), 30_000)
            compose.type("phone.name.field", "Ola Nowak")
            compose.tap(hasTestTag("phone.nick.change"))
            // The nickname is emptied on purpose before the account is created.
            compose.type("phone.nick.field", "", clear = true)
            compose.tap(isToggleable())
            compose.tap(hasTestTag("phone.create"))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    @Test fun theCodeCanBeSentAgainAndTheNoCodeHelpLeadsBackToTheNumber() {
        val number = newNumber()
        Shell.launch().use {
            // The code is not needed here; only the code screen is.
            toCode(number)
            compose.tap(hasTestTag("phone.code.nocode"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.nocode.sheet"), 10_000)
            compose.tap(hasTestTag("phone.nocode.check"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.number.screen"), 10_000)
            compose.tap(hasTestTag("phone.next"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.code.field"), 30_000)
            // The resend link unlocks when the server's 30 s have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            // Each check also steps the Compose clock by 500 ms, so a countdown run by frames
            // moves on too.
            compose.waitUntil(10_000) {
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodes(hasTestTag("phone.code.resend") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            // The earlier code is kept so the wait below can tell when the resend has produced a
            // new one.
            val before = TestServer.smsCode("+48$number")
            compose.tap(hasTestTag("phone.code.resend"))
            compose.waitUntil(10_000) { TestServer.smsCode("+48$number") != before }
            // The app empties the field when it takes the resend's answer: type only after that (the countdown shows again).
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.code.resend") and !hasText(text(R.string.phone1_code_resend)), 10_000)
            // smsCode returns null when no code exists for the number; the wait above makes sure
            // one does.
            compose.onNodeWithTag("phone.code.field").performTextInput(TestServer.smsCode("+48$number")!!)
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.name.screen"), 30_000)
        }
    }

    @Test fun anAccountWithThatNumberAsksForItsPassword() {
        val number = newNumber()
        val (token, _) = TestServer.register(Shell.name("owner"), password = "secret123")
        // The number is attached to the account through the API, with the requestId from start and
        // the code read back from the server.
        val sent = Shell.api(token, "POST", "/users/me/phone/start", """{"phone":"+48$number"}""")
        Shell.api(token, "POST", "/users/me/phone/verify",
            """{"requestId":"${sent["requestId"]!!.jsonPrimitive.content}","code":"${TestServer.smsCode("+48$number")}"}""")
        Shell.launch().use {
            // toCode steps the wizard up to the code screen first, then its returned code is
            // typed.
            compose.onNodeWithTag("phone.code.field").performTextInput(toCode(number))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.password.screen"), 30_000)
            compose.type("phone.password.field", "wrong123")
            compose.tap(hasTestTag("phone.password.submit"))
            compose.waitFor(text(R.string.phone1_err_password_invalid))
            compose.type("phone.password.field", "secret123", clear = true)
            compose.tap(hasTestTag("phone.password.submit"))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    /**
     * Both the phone number and two-step sign-in are set up through the API before the app starts,
     * so the wizard asks for the TOTP after the SMS code.
     */
    @Test fun anAccountWithTwoStepAsksForItsCodeAfterTheSmsCode() {
        val number = newNumber()
        val (token, _) = TestServer.register(Shell.name("tfa"), password = "secret123")
        val sent = Shell.api(token, "POST", "/users/me/phone/start", """{"phone":"+48$number"}""")
        Shell.api(token, "POST", "/users/me/phone/verify",
            """{"requestId":"${sent["requestId"]!!.jsonPrimitive.content}","code":"${TestServer.smsCode("+48$number")}"}""")
        val secret = Shell.api(token, "POST", "/auth/2fa/setup")["secret"]!!.jsonPrimitive.content
        Shell.api(token, "POST", "/auth/2fa/enable", """{"code":"${TestServer.totp(secret)}"}""")
        Shell.launch().use {
            compose.onNodeWithTag("phone.code.field").performTextInput(toCode(number))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.twofactor.screen"), 30_000)
            // A fixed wrong code is typed first so the refusal message is seen before the right
            // one.
            compose.onNode(hasSetTextAction()).performTextInput("000000")
            compose.tap(hasText(text(R.string.auth_confirm)))
            compose.waitFor(text(R.string.phone1_err_code_invalid))
            compose.onNode(hasSetTextAction()).performTextInput(TestServer.totp(secret))
            compose.tap(hasText(text(R.string.auth_confirm)))
            compose.waitFor(text(R.string.tab_chats))
        }
    }

    /**
     * The account has no phone here, so the wizard offers to attach the verified number instead.
     */
    @Test fun aVerifiedNumberIsAttachedToAnExistingAccount() {
        val number = newNumber()
        val name = Shell.name("att")
        val (token, _) = TestServer.register(name, password = "secret123")
        Shell.launch().use {
            compose.onNodeWithTag("phone.code.field").performTextInput(toCode(number))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.attach.link"), 30_000)
            compose.tap(hasTestTag("phone.attach.link"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.attach.screen"), 10_000)
            compose.type("phone.attach.username", name)
            compose.type("phone.attach.password", "secret123")
            compose.tap(hasTestTag("phone.attach.submit"))
            compose.waitFor(text(R.string.tab_chats))
        }
        // Checked after the scenario closes, through the account's own token.
        assertEquals("+48$number", Shell.api(token, "GET", "/users/me/phone")["phone"]!!.jsonPrimitive.content)
    }

    @Test fun theQrIsApprovedByAnotherSignedInDevice() {
        val (token, _) = TestServer.register(Shell.name("qr"))
        // The newest QR id before launch is kept so the wait can spot the one this screen creates;
        // lastQr is null while none exist.
        val before = AuthTickets.lastQr()
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasTestTag("welcome.qr"), 30_000)
            compose.tap(hasTestTag("welcome.qr"))
            compose.waitUntilAtLeastOneExists(hasTestTag("phone.qr.screen"), 10_000)
            compose.waitUntil(30_000) { AuthTickets.lastQr() != before }
            // The other device's session approves the QR by its id, as a signed-in phone would.
            Shell.api(token, "POST", "/auth/qr/${AuthTickets.lastQr()}/approve")
            // The screen polls every 2 s.
            compose.waitUntil(30_000) {
                // The 500 ms steps on the Compose clock let the 2 s polling run without real
                // waiting.
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodes(hasText(text(R.string.tab_chats))).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /** Welcome → number (Poland from the country picker) → the code screen; returns the code the server sent. */
    private fun toCode(number: String): String {
        compose.waitUntilAtLeastOneExists(hasTestTag("welcome.start"), 30_000)
        compose.tap(hasTestTag("welcome.start"))
        compose.waitUntilAtLeastOneExists(hasTestTag("phone.country"), 10_000)
        compose.tap(hasTestTag("phone.country"))
        // Searching "pl" narrows the list, and the row is then picked by its "+48" text.
        compose.onNodeWithTag("phone.countries.search").performTextInput("pl")
        compose.tap(hasTestTag("phone.countries.row") and hasText("+48"))
        // The dial code shown on the number screen confirms the country was taken before the
        // number is typed.
        compose.waitUntilAtLeastOneExists(hasTestTag("phone.dial") and hasText("+48"), 10_000)
        compose.onNodeWithTag("phone.field").performTextInput(number)
        compose.tap(hasTestTag("phone.next"))
        compose.waitUntilAtLeastOneExists(hasTestTag("phone.code.field"), 30_000)
        // The number is stored on the server with the +48 prefix, so that form is used to read the
        // code.
        return TestServer.smsCode("+48$number")!!
    }

    /**
     * Format arguments are passed on to getString, as in the attempts-left message.
     */
    private fun text(id: Int, vararg args: Any) = Shell.app.getString(id, *args)
}
