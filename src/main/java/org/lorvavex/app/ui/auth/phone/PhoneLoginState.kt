package org.lorvavex.app.ui.auth.phone

import java.io.File
import org.lorvavex.app.data.NickSuggest
import org.lorvavex.app.data.PhoneCodeSent
import org.lorvavex.app.data.PhoneCountry
import org.lorvavex.app.data.PhoneInput
import org.lorvavex.app.data.PhoneNumbers

/** Everything the sign-in screens read. */
data class PhoneLoginState(
    val step: PhoneStep = PhoneStep.Welcome,
    val returnTo: PhoneStep = PhoneStep.Welcome,
    val country: PhoneCountry = PhoneNumbers.fallback,
    val national: String = "",
    val raw: String? = null,
    val busy: Boolean = false,
    val problem: PhoneProblem? = null,
    /** What the server last told us about the code it sent. */
    val sent: PhoneCodeSent? = null,
    /** When the code was last sent; 0 if never. */
    val sentAt: Long = 0,
    val code: String = "",
    // An established account's 2FA.
    val ticket: String? = null,
    val twoFactorCode: String = "",
    val password: String = "",
    // A brand-new number's signup.
    val signupTicket: String? = null,
    val name: String = "",
    val nick: String = "",
    val nickEdited: Boolean = false,
    val editingNick: Boolean = false,
    val acceptedTerms: Boolean = false,
    val photo: File? = null,
    // The username-and-password attach step's fields.
    val attachUsername: String = "",
    val attachPassword: String = "",
    val attachTicket: String? = null,
    val attachCode: String = "",
) {
    val input: PhoneInput get() = PhoneInput(country, national)

    /** What to show the user for their number: the server's echo if it is not
     *  blank, else our own masking of the input. */
    val maskedPhone: String
        get() = sent?.phone?.takeIf { it.isNotBlank() } ?: PhoneNumbers.masked(input)

    /** Whether the selected country is Russia. */
    val russian: Boolean get() = country.iso == "RU"

    /** Whole seconds left at [now], counting down from the last send. */
    fun secondsLeft(now: Long, seconds: Int?): Int {
        // With no known resend window, or no code sent yet, there is no countdown.
        seconds ?: return 0
        if (sentAt == 0L) return 0
        val end = sentAt + seconds * 1000L
        // Rounds up to whole seconds. For sentAt=10_000, seconds=60 and now=15_500: (70_000 −
        // 15_500 + 999) / 1000 = 55. Any time past the end gives 0.
        return ((end - now + 999L) / 1000L).toInt().coerceAtLeast(0)
    }

    /**
     * Needs a name, accepted terms and no request in flight. The nick is optional, but a non-empty
     * nick must pass NickSuggest.valid.
     */
    val canCreate: Boolean
        get() = !busy && name.isNotBlank() && acceptedTerms &&
            (nick.isEmpty() || NickSuggest.valid(nick))
}
