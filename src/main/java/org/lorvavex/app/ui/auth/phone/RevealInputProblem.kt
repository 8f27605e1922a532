package org.lorvavex.app.ui.auth.phone

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** Scroll the form tail into view when the number is complete or a problem is shown. */
internal suspend fun revealInputProblem(state: PhoneLoginState, tail: BringIntoViewRequester) {
    // Skip the scroll while the number is incomplete and no problem is shown.
    if (!state.input.complete && state.problem == null) return
    delay(120)
    // Any failure is dropped, so scrolling is best-effort.
    runCatching { tail.bringIntoView() }
}
