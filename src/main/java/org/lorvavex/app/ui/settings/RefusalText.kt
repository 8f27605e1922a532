package org.lorvavex.app.ui.settings

import android.content.Context
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.describe

/**
 * Refusal codes that have a wording of their own (see [PhoneProblem.describe]); the account
 * screens show the server's message for any other code.
 */
internal val OWN_TEXT_CODES = setOf(
    "session_new", "temp_session", "password_set", "password_invalid", "password_required",
    "confirm_required", "confirm_invalid", "too_many_attempts", "no_phone",
)

/** The wording for a failed account request: offline, a known refusal, the server text or a generic sentence. */
internal fun refusalText(context: Context, error: Throwable): String =
    PhoneProblem.of(error).describe(context)
