/*
 * Chooses the parts of an in-app alert for a notification, and detects Do Not Disturb, which turns
 * off the alert's sound and vibration.
 */
package org.lorvavex.app.push

import android.app.NotificationManager
import android.content.Context

import org.lorvavex.app.ui.settings.NotificationKindId
import org.lorvavex.app.ui.settings.NotificationSettings

internal fun inAppAlert(
    settings: NotificationSettings,
    kind: NotificationKindId,
    uiVisible: Boolean,
    mine: Boolean,
    chatOpen: Boolean,
    favorites: Boolean,
    muted: Boolean,
    doNotDisturb: Boolean,
): InAppAlert {
    val kindSettings = settings.of(kind)
    // Any suppressing condition, or a kind whose show setting is off, returns InAppAlert() with
    // its default values.
    if (!uiVisible || mine || chatOpen || favorites || muted || !kindSettings.show) return InAppAlert()
    // Keeps the kind's sound only when in-app sound is on, Do Not Disturb is off and the sound is
    // not "none".
    val sound = kindSettings.sound.takeUnless { !settings.inAppSound || doNotDisturb || it == "none" }
    return InAppAlert(
        sound,
        settings.inAppVibrate && !doNotDisturb,
        settings.inAppBanner,
        kindSettings.preview,
    )
}

internal fun doNotDisturbOn(context: Context): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return false
    return runCatching {
        // Only filters other than ALL and UNKNOWN count as Do Not Disturb, and a call that throws
        // gives false.
        manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }.getOrDefault(false)
}
