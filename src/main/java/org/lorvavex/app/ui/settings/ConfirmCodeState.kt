package org.lorvavex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.lorvavex.app.data.PhoneCodeSent
import org.lorvavex.app.data.Proof
import org.lorvavex.app.ui.auth.phone.PhoneProblem

/** A code confirmation in progress — sent, awaiting the code. */
class ConfirmCodeState(val action: String) {
    var sent by mutableStateOf<PhoneCodeSent?>(null)
    var sentAt by mutableLongStateOf(0L)
    var code by mutableStateOf("")
    var busy by mutableStateOf(false)
    var problem by mutableStateOf<PhoneProblem?>(null)

    /**
     * Six digits are assumed until a send reports its own length.
     */
    private val length: Int get() = sent?.codeLength ?: 6

    val proof: Proof? get() {
        val id = sent?.confirmId ?: return null
        // No proof is produced until the code has exactly the expected length.
        if (code.length != length) return null
        return Proof.Code(id, code)
    }

    /** A refused attempt — show it, clear the code; drop the pending send if dead. */
    fun refused(problem: PhoneProblem) {
        this.problem = problem
        code = ""
        // Clearing sent makes proof null until a new code is sent.
        if (problem.code in DEAD_CODE) sent = null
    }

    /** Whole seconds (rounded up) until [seconds] have passed since the code was sent. */
    fun secondsLeft(now: Long, seconds: Int?): Int {
        // A zero sentAt means no code has been sent yet, so no wait is shown.
        if (seconds == null || sentAt == 0L) return 0
        // Adding 999 rounds up, e.g. sentAt 10000, 30 s, now 12500 gives 28499 / 1000 = 28.
        return ((sentAt + seconds * 1000L - now + 999L) / 1000L).toInt().coerceAtLeast(0)
    }
}
