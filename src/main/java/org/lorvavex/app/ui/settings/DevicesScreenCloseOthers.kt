package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SessionInfo
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.describe
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Ends every session except this one and keeps only the current session in the list.
 * On failure it warns and shows the reason.
 */
private suspend fun devicesScreenCloseOthers(app: AppContainer, haptics: HapticFeedback, sessions: MutableState<List<SessionInfo>?>, context: Context, failedText: String) {
    val result = runCatching { app.api.closeOtherSessions() }
    if (result.isSuccess) {
        FalconHaptics.success(haptics)
        // A list that was never loaded stays null rather than becoming empty.
        sessions.value = sessions.value?.filter { it.current }
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        FalconHaptics.warning(haptics)
        val problem = PhoneProblem.of(e)
        // A session_new refusal gets its specific description; any other failure falls back to the
        // generic explanation with failedText.
        Notices.show(if (problem.code == "session_new") problem.describe(context) else e.explain(failedText))
    }
}
