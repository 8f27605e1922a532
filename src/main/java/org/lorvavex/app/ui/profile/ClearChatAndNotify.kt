/*
 * Asks the API to clear the chat with the given id, then signals the outcome: success haptics
 * followed by onBack when it returns, or an explained notice when it throws.
 */
package org.lorvavex.app.ui.profile

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun clearChatAndNotify(
    app: AppContainer,
    id: String,
    haptics: HapticFeedback,
    onBack: () -> Unit,
    context: Context,
) {
    runCatching { app.api.clearChat(id) }
        .onSuccess {
            FalconHaptics.success(haptics)
            // onBack is never called when clearChat throws.
            onBack()
        }
        .onFailure { Notices.show(it.explain(context, R.string.profile_clear_failed)) }
}
