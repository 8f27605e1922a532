/*
 * Runs the log-out-everywhere call and turns its result into one alert title and text pair plus a
 * haptic cue.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.explain

// Logs out everywhere and reports the outcome in the alert, with matching haptics.
suspend fun logoutEverywhereAndReport(
    app: AppContainer,
    haptics: HapticFeedback,
    doneTitle: String,
    doneText: String,
    alert: MutableState<Pair<String, String>?>,
    failedTitle: String,
    errorFallback: String,
) {
    // runCatching catches any thrown exception, so exactly one of the two branches below runs and
    // sets the alert.
    app.runCatching { api.logoutEverywhere() }
        .onSuccess {
            FalconHaptics.success(haptics)
            alert.value = doneTitle to doneText
        }
        .onFailure {
            FalconHaptics.warning(haptics)
            // The failure's explanation uses errorFallback as its fallback text.
            alert.value = failedTitle to it.explain(errorFallback)
        }
}
