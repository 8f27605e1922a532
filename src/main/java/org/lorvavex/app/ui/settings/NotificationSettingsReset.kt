/*
 * Resets notification settings locally and on the server, then reports the combined result with
 * haptics and a notice.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices

internal suspend fun resetNotificationSettings(
    store: NotificationSettingsStore,
    haptics: HapticFeedback,
    context: Context,
    app: AppContainer
) {
    val localApplied = store.update {
        // Restore the complete default model.
        NotificationSettings()
    }
    // Any exception from unmuteAll becomes a false result, and the server call runs even when the
    // local update failed.
    val serverCleared = runCatching {
        app.api.unmuteAll()
    }.isSuccess
    // Both steps must succeed for the success notice; either failing shows the connection warning.
    if (localApplied && serverCleared) {
        FalconHaptics.success(haptics)
        Notices.show(
            context.getString(R.string.notif_reset_done)
        )
    } else {
        FalconHaptics.warning(haptics)
        Notices.show(
            context.getString(R.string.common_failed_check_connection)
        )
    }
}
