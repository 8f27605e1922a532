/*
 * Asks the API to leave the chat with the given id; on success it plays success haptics and then
 * calls onBack, otherwise it shows the thrown error as a notice.
 */
package org.lorvavex.app.ui.profile

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun leaveChatAndNotify(
    app: AppContainer,
    id: String,
    haptics: HapticFeedback,
    onBack: () -> Unit,
    context: Context,
) {
    runCatching { app.api.leaveChat(id) }
        .onSuccess {
            FalconHaptics.success(haptics)
            // Runs only after leaveChat returns normally.
            onBack()
        }
        .onFailure { Notices.show(it.explain(context, R.string.profile_delete_failed)) }
}
