package org.lorvavex.app.ui.auth.phone

import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.phoneRefusal
import org.lorvavex.app.ui.common.isOffline

/** What the wizard needs from a failed attempt: the server's code, the text it sent, and the numbers behind both. */
data class PhoneProblem(
    val code: String? = null,
    val serverText: String? = null,
    val attemptsLeft: Int? = null,
    val retryAfter: Int? = null,
    val offline: Boolean = false,
    val limitedUntil: String? = null,
) {
    companion object {
        /** A problem with the fixed code "unavailable" and nothing else. */
        val Unavailable = PhoneProblem(code = "unavailable")

        /** Maps an error to a problem: offline first, then a server refusal, otherwise an empty problem. */
        fun of(error: Throwable): PhoneProblem {
            // Checked first, so an offline failure never reads as a refusal.
            if (error.isOffline()) return PhoneProblem(offline = true)
            // Any other error that is not a refusal yields a problem with every field unset.
            val refusal = error.phoneRefusal() ?: return PhoneProblem()

            // Only "session_new" also passes its limit time to OwnSession before mapping.
            if (refusal.code == "session_new") OwnSession.limitedFrom(refusal.limitedUntil)
            return PhoneProblem(
                code = refusal.code,
                serverText = refusal.error,
                attemptsLeft = refusal.attemptsLeft,
                retryAfter = refusal.retryAfter,
                limitedUntil = refusal.limitedUntil,
            )
        }
    }
}
