/*
 * Keeps two one-time UI flags for Settings in the private "settings_ui" shared preferences. Each
 * getter returns false until its setter writes true, and nothing here clears a flag, so once set
 * it stays set.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

/** One-time UI state ("don't show again", "I've read this") for Settings. */
internal object SettingsFlags {
    private const val STORE = "settings_ui"
    private const val PHONE_REMINDER = "phoneReminderHidden"
    private const val LOCK_EXPLAINED = "lockExplained"

    fun phoneReminderHidden(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(PHONE_REMINDER, false)

    fun hidePhoneReminder(context: Context) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following phoneReminderHidden call already returns true.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean(PHONE_REMINDER, true).apply()
    }

    fun lockExplained(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(LOCK_EXPLAINED, false)

    fun markLockExplained(context: Context) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean(LOCK_EXPLAINED, true).apply()
    }
}
