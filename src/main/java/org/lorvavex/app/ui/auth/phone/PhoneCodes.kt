package org.lorvavex.app.ui.auth.phone

/** Refusal codes of the phone sign-in routes that the wizard answers with its own step. */
internal object PhoneCodes {
    /** Attaching an account that has a second factor: the refusal carries a ticket, and the next try sends it with the code. */
    const val MFA_REQUIRED = "MFA_REQUIRED"
}
