package org.lorvavex.app.ui.settings

import android.app.Activity
import android.content.Context
import android.os.Build
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Language
import org.lorvavex.app.push.Notifications

/**
 * Persist the chosen language, re-register push tokens, then re-apply it
 * live — on API < 33 by recreating the activity.
 */
internal suspend fun applyLanguage(
    app: AppContainer,
    option: Language,
    context: Context,
    activity: Activity?,
) {
    app.preferences.setLanguage(option)
    // A failed re-registration is swallowed, so the stored language stays set and channels are
    // still recreated.
    runCatching { app.pushTokens.reregister() }
    // Recreate the notification channels with the current context.
    Notifications.createChannels(context)
    // From API 33 the activity keeps running; a null activity is never recreated.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        activity?.recreate()
    }
}
